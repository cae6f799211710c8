/*
 * Feeds a list view with one banner row followed by one row per dynamic entry, where each entry is
 * a map of string fields from the server. getCount and getItem reserve position 0 for the banner,
 * so getView shifts every other position down by one to index the data list. The banner shows the
 * three strings last given to setBanner and opens the banner screen when tapped. Entry rows show
 * the publisher, timing and a type label, and send taps to a detail screen chosen by the entry's
 * dynaType field.
 */
package com.milavio.cgwl.activity.dynamic;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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

public class DynAdapter extends BaseAdapter {

	/**
	 * The adapter keeps the caller's list object itself, so rows change when the caller adds to or
	 * clears that list and then calls notifyDataSetChanged.
	 */
	private List<Map<String, String>> data;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Banner texts are null until setBanner is called; getView reads them each time it builds the
	 * banner row.
	 */
	private String banTime;
	private String banDate;
	private String banTitle;

	public DynAdapter(Context context, List<Map<String, String>> data) {
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		// The extra row is the banner, so an empty list still gives a count of 1 and shows the
		// banner alone.
		return data.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Row 0 is the banner, which has no entry.
		return position == 0 ? null : data.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the banner is id 0 and data entry i has id i + 1.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Position 0 is always the banner; any other position p shows data entry p - 1, so
		// position 3 shows data index 2.
		if (position == 0) {
			view = inflater.inflate(R.layout.dyn_home_banner, null);
			TextView time = (TextView) view.findViewById(R.id.dyn_banTime);
			TextView date = (TextView) view.findViewById(R.id.dyn_banDate);
			TextView title = (TextView) view.findViewById(R.id.dyn_banTitle);
			time.setText(banTime);
			date.setText(banDate);
			title.setText(banTitle);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the banner screen with no extras.
					Intent intent = new Intent(context,DynBannerActivity.class);
					context.startActivity(intent);
				}
			});
		} else {
			// Declared final so the click listeners below can capture it; each listener keeps the
			// map of the row it was built for.
			final Map<String, String> map = data.get(position - 1);
			view = inflater.inflate(R.layout.dyn_home_item, null);
			ImageView userHead = (ImageView) view.findViewById(R.id.user_head);
			TextView userName = (TextView) view.findViewById(R.id.user_name);
			TextView userRole = (TextView) view.findViewById(R.id.user_role);
			TextView creatTime = (TextView) view.findViewById(R.id.creat_time);
			TextView clickNum = (TextView) view.findViewById(R.id.click_num);
			TextView dynType = (TextView) view.findViewById(R.id.dyn_type);
			TextView dynTitle = (TextView) view.findViewById(R.id.dyn_title);
			// The head image has its own listener, so a tap on it opens the publisher's story
			// list, keyed by userId, instead of the row's detail screen.
			userHead.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, StoryListActivity.class);
					intent.putExtra("USERID", StringUtils.toString(map.get("userId")));
					context.startActivity(intent);
				}
			});
			String headUrl = StringUtils.toString(map.get("manPhoto"));
			if (!headUrl.contains("http://wx.")) {
				headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
			}
			imageLoader.displayImage(headUrl, userHead);
			userName.setText(map.get("publishMan"));
			// The organisation name and the role name are joined with no separator.
			userRole.setText(StringUtils.toString(map.get("orgName")) + StringUtils.toString(map.get("roleName")));
			creatTime.setText(map.get("createTime"));
			clickNum.setText(map.get("clickNum"));
			// The type chooses both the label set below and the screen opened on tap. The checks
			// are separate ifs, but the values are distinct, so at most one matches; a type
			// outside this set leaves the layout's default label.
			final String type = map.get("dynaType");
			if (type.equals("zsdz")) {
				dynType.setText("发布了一个招商定制");
			}
			if (type.equals("srdz")) {
				dynType.setText("发布了一个私人定制");
			}
			if (type.equals("pptg")) {
				dynType.setText("发布了一个品牌推广");
			}
			if (type.equals("project")) {
				dynType.setText("发布了一个好项目");
			}
			if (type.equals("fund")) {
				dynType.setText("发布了一个好资金");
			}
			if (type.equals("platform")) {
				dynType.setText("发布了一个好平台");
			}
			if (type.equals("leader")) {
				dynType.setText("发布了一个好领袖");
			}
			if (type.equals("channel")) {
				dynType.setText("发布了一个好渠道");
			}
			if (type.equals("product")) {
				dynType.setText("发布了一个好产品");
			}
			if (type.equals("info")) {
				dynType.setText("发布了一个资讯");
			}
			if (type.equals("course")) {
				dynType.setText("发布了一个实施活动");
			}
			dynTitle.setText(map.get("title"));
			// Tapping the row opens the detail screen for the entry's entityId, passed as the "ID"
			// extra; a type outside the handled set starts nothing.
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (type.equals("zsdz")) {
						// The three custom-order types share one detail screen and tell it which
						// kind to show through a "TYPE" extra holding the type code in upper case;
						// every other type has its own screen and gets only the ID.
						Intent intent = new Intent(context, DztgDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						intent.putExtra("TYPE", "ZSDZ");
						context.startActivity(intent);
					}
					if (type.equals("srdz")) {
						Intent intent = new Intent(context, DztgDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						intent.putExtra("TYPE", "SRDZ");
						context.startActivity(intent);
					}
					if (type.equals("pptg")) {
						Intent intent = new Intent(context, DztgDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						intent.putExtra("TYPE", "PPTG");
						context.startActivity(intent);
					}
					if (type.equals("project")) {
						Intent intent = new Intent(context, XmDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("fund")) {
						Intent intent = new Intent(context, ZjDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("platform")) {
						Intent intent = new Intent(context, PtDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("leader")) {
						Intent intent = new Intent(context, LxDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("channel")) {
						Intent intent = new Intent(context, QdDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("product")) {
						Intent intent = new Intent(context, CpDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("info")) {
						Intent intent = new Intent(context, SeekDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
					if (type.equals("course")) {
						Intent intent = new Intent(context, EventDetActivity.class);
						intent.putExtra("ID", map.get("entityId"));
						context.startActivity(intent);
					}
				}
			});
		}

		return view;
	}

	/**
	 * Only stores the texts; a banner already on screen changes only after the adapter is notified
	 * or the row is built again.
	 */
	public void setBanner(String time,String date,String title){
		banTime = time;
		banDate = date;
		banTitle = title;
	}
}
