/*
 * Turns the search reply into list rows: each row is one category, labelled by its key, showing up
 * to two entries from the list stored under that key in the data map. getView fills each entry's
 * title, publisher, creation time and avatar into a table row and stores the entry map as the
 * row's tag. The shared click listener later reads that tag and opens a detail screen chosen by
 * the entry's dynaType, passing its entityId. Adapter and listener therefore rely on the same
 * entry keys: manPhoto, title, publishMan, createTime, dynaType and entityId.
 */
package com.milavio.cgwl.activity.search;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.card.StoryListActivity;
import com.milavio.cgwl.activity.college.EventDetActivity;
import com.milavio.cgwl.activity.college.SeekDetActivity;
import com.milavio.cgwl.activity.project.CpDetActivity;
import com.milavio.cgwl.activity.project.DztgDetActivity;
import com.milavio.cgwl.activity.project.LxDetActivity;
import com.milavio.cgwl.activity.project.PtDetActivity;
import com.milavio.cgwl.activity.project.QdDetActivity;
import com.milavio.cgwl.activity.project.XmDetActivity;
import com.milavio.cgwl.activity.project.ZjDetActivity;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.utils.StringUtils;

import java.util.List;
import java.util.Map;

public class SearchAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;

	/**
	 * Row order and count come from this list; each key must be present in data with a List of Map
	 * entries as its value.
	 */
	private List<String> dataKeys;
	private Map<String, Object> data;
	private ImageLoader imageLoader;

	public SearchAdapter(Context context, List<String> dataKeys, Map<String, Object> data) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.dataKeys = dataKeys;
		this.data = data;
		// Universal Image Loader's shared instance must be initialised with a configuration before
		// displayImage is called on it.
		this.imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// One row per category, not per entry.
		return dataKeys.size();
	}

	@Override
	public Object getItem(int position) {
		// The item is the category key; getItemId is just the position.
		return dataKeys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// 视图解析
		View view = inflater.inflate(R.layout.search_list_item, null);
		TextView type = (TextView) view.findViewById(R.id.search_type);

		// 设置分类
		List dataList = (List) data.get(dataKeys.get(position));

		// 显示一行
		if (dataList.size() == 1) {
			// Single entry: fill row 1 and hide row 2. With an empty list neither branch runs and
			// only the category label is set.
			Map map1 = (Map) dataList.get(0);

			ImageView userHead1 = (ImageView) view.findViewById(R.id.search_userHead_1);
			String headUrl1 = StringUtils.toString(map1.get("manPhoto"));
			if (!headUrl1.contains("http://wx.")) {
				headUrl1 = ReadProperties.getPropertyByStr("server.url.img") + headUrl1;
			}
			imageLoader.displayImage(headUrl1, userHead1);

			TextView title1 = (TextView) view.findViewById(R.id.search_title_1);
			title1.setText((String) map1.get("title"));

			TextView name1 = (TextView) view.findViewById(R.id.search_userName_1);
			name1.setText((String) map1.get("publishMan"));

			TextView time1 = (TextView) view.findViewById(R.id.search_creatTime_1);
			time1.setText((String) map1.get("createTime"));

			TableRow tableRow1 = (TableRow) view.findViewById(R.id.search_row_1);
			// The entry map rides on the row as its tag so the shared tabRowOnClick can tell which
			// entry was tapped.
			tableRow1.setTag(map1);
			tableRow1.setOnClickListener(tabRowOnClick);

			TableRow tableRow2 = (TableRow) view.findViewById(R.id.search_row_2);
			tableRow2.setVisibility(View.GONE);
		}

		// 显示二行
		if (dataList.size() >= 2) {
			// Only the first two entries are shown; any further entries in the list are ignored.
			Map map1 = (Map) dataList.get(0);
			Map map2 = (Map) dataList.get(1);

			ImageView userHead1 = (ImageView) view.findViewById(R.id.search_userHead_1);
			ImageView userHead2 = (ImageView) view.findViewById(R.id.search_userHead_2);

			TextView title1 = (TextView) view.findViewById(R.id.search_title_1);
			TextView title2 = (TextView) view.findViewById(R.id.search_title_2);
			title1.setText((String) map1.get("title"));
			title2.setText((String) map2.get("title"));

			TextView name1 = (TextView) view.findViewById(R.id.search_userName_1);
			TextView name2 = (TextView) view.findViewById(R.id.search_userName_2);
			name1.setText((String) map1.get("publishMan"));
			name2.setText((String) map2.get("publishMan"));

			TextView time1 = (TextView) view.findViewById(R.id.search_creatTime_1);
			time1.setText((String) map1.get("createTime"));
			TextView time2 = (TextView) view.findViewById(R.id.search_creatTime_2);
			time2.setText((String) map2.get("createTime"));

			String headUrl1 = StringUtils.toString(map1.get("manPhoto"));
			if (!headUrl1.contains("http://wx.")) {
				headUrl1 = ReadProperties.getPropertyByStr("server.url.img") + headUrl1;
			}
			imageLoader.displayImage(headUrl1, userHead1);

			String headUrl2 = StringUtils.toString(map2.get("manPhoto"));
			if (!headUrl2.contains("http://wx.")) {
				headUrl2 = ReadProperties.getPropertyByStr("server.url.img") + headUrl2;
			}
			imageLoader.displayImage(headUrl2, userHead2);

			TableRow tableRow1 = (TableRow) view.findViewById(R.id.search_row_1);
			tableRow1.setTag(map1);
			tableRow1.setOnClickListener(tabRowOnClick);
			// Because each row view is freshly inflated, row 2 is never left hidden by an earlier
			// one-entry category.
			TableRow tableRow2 = (TableRow) view.findViewById(R.id.search_row_2);
			tableRow2.setTag(map2);
			tableRow2.setOnClickListener(tabRowOnClick);
		}

		// 分类名称
		type.setText(dataKeys.get(position));

		return view;
	}

	/**
	 * 单元点击
	 */
	private View.OnClickListener tabRowOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Map map = (Map) view.getTag();
			// dynaType picks the screen: the checks are separate ifs, but every literal differs,
			// so at most one startActivity runs per tap and an unknown type opens nothing.
			String type = (String) map.get("dynaType");

			// "zsdz", "srdz" and "pptg" all open DztgDetActivity with the same "ID" extra.
			if (type.equals("zsdz")) {
				Intent intent = new Intent(context, DztgDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			if (type.equals("srdz")) {
				Intent intent = new Intent(context, DztgDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			if (type.equals("pptg")) {
				Intent intent = new Intent(context, DztgDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 项目动态
			if (type.equals("project")) {
				Intent intent = new Intent(context, XmDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 资金动态
			if (type.equals("fund")) {
				Intent intent = new Intent(context, ZjDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 平台动态
			if (type.equals("platform")) {
				Intent intent = new Intent(context, PtDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 领袖动态
			if (type.equals("leader")) {
				Intent intent = new Intent(context, LxDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 渠道动态
			if (type.equals("channel")) {
				Intent intent = new Intent(context, QdDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 产品动态
			if (type.equals("product")) {
				Intent intent = new Intent(context, CpDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			if (type.equals("info")) {
				Intent intent = new Intent(context, SeekDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 课程动态
			if (type.equals("course")) {
				Intent intent = new Intent(context, EventDetActivity.class);
				intent.putExtra("ID", (String) map.get("entityId"));
				context.startActivity(intent);
			}

			// 名片
			if (type.equals("namecard")) {
				Intent intent = new Intent(context, StoryListActivity.class);
				// Unlike every other type, a name card passes entityId under the "USERID" key, to
				// StoryListActivity.
				intent.putExtra("USERID", (String) map.get("entityId"));
				context.startActivity(intent);
			}


		}
	};
}
