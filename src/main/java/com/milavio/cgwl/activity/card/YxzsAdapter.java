/*
 * Shows a list of maps as numbered rows, each with its affectNum value after a two-digit index,
 * and shows a delete icon only when isOwner is true.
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

public class YxzsAdapter extends BaseAdapter {

    private List<Map> data;
    private Context context;
    private LayoutInflater inflater;
    private Boolean isOwner;


    public YxzsAdapter(Context context, List<Map> data,Boolean isOwner) {
        super();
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
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int postion, View convertView, ViewGroup viewGroup) {
        Map<String, String> map = data.get(postion);
        // convertView is not reused, so each call inflates a new row.
        View view = inflater.inflate(R.layout.col_sygx_item, null);
        TextView itemValue = (TextView) view.findViewById(R.id.item_value);
        ImageView itemDel = (ImageView) view.findViewById(R.id.item_del);
        // isOwner is unboxed here, so it must not be null.
        if (isOwner)
            itemDel.setVisibility(View.VISIBLE);
        else
            itemDel.setVisibility(View.GONE);

        // The last row hides this divider. Row text pads the one-based index to two digits: the
        // ternary yields a String or an int, both of which concatenate, so position 0 gives "01."
        // and position 11 gives "12.".
        View bottomLine = view.findViewById(R.id.bottom_line);
        // 序号不足两位时补零
        itemValue.setText((postion + 1 < 10 ? "0" + (postion + 1) : (postion + 1)) + "." + map.get("affectNum"));
        // 最后一项不显示底部分割线
        if (postion == data.size() - 1)
            bottomLine.setVisibility(View.INVISIBLE);
        return view;
    }

}
