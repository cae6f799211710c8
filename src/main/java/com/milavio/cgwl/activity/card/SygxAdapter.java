/*
 * Adapts a list of maps into list rows, each showing its 1-based position and the map's
 * "busiRelation" value, with a delete icon visible only when isOwner is true. Every getView call
 * inflates a fresh row, and the last row hides its bottom divider.
 */
package com.milavio.cgwl.activity.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milavio.cgwl.R;

import java.util.List;
import java.util.Map;

public class SygxAdapter extends BaseAdapter {
	private Context context;
	private List<Map> data;
	private LayoutInflater inflater;
	private Boolean isOwner;

	public SygxAdapter(final Context context, final List<Map> data, final Boolean isOwner) {
		this.context = context;
		this.data = data;
		this.isOwner = isOwner;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(final int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(final int i) {
		// The row id is simply its position in the list.
		return i;
	}

	@Override
	public View getView(final int postion, final View convertView, final ViewGroup viewGroup) {

		Map<String, String> map = data.get(postion);

		View view = inflater.inflate(R.layout.col_sygx_item, null);
		TextView itemValue = (TextView) view.findViewById(R.id.item_value);
		ImageView itemDel = (ImageView) view.findViewById(R.id.item_del);
		if(isOwner){
			itemDel.setVisibility(View.VISIBLE);
		}else{
			itemDel.setVisibility(View.GONE);
		}
		View bottomLine = view.findViewById(R.id.bottom_line);
		// Two-digit numbering, e.g. "01.", "02."
		itemValue.setText((postion + 1 < 10 ? "0" + (postion + 1) : (postion + 1)) + "." + map.get("busiRelation"));
		// Only the final row hides its divider, so no line is drawn below the end of the list.
		if (postion == data.size() - 1) {
			bottomLine.setVisibility(View.INVISIBLE);
		}
		return view;
	}
}
