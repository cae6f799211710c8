/*
 * Lets the user pick at most three of five fixed profile labels. initLabers builds alllables as
 * maps of "lable_name" and "lable_checked" ("1" or "0"), pre-checking names found in the cached
 * personTagNames and counting them into checkNum. initLabersView then shows the count and binds
 * the list, with taps toggling entries. Saving gathers the checked names into yetslables and the
 * ";"-joined yets, then posts them as "personTags". On success, the returned personTagNames go
 * into the cache and the activity finishes with result 104 and the chosen list. checkNum is shared
 * by setup and the tap handler.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.custom.vg.list.CustomListView;
import com.custom.vg.list.OnItemClickListener;
import com.custom.vg.list.OnItemLongClickListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

/**
 * 
 * 用户标签编辑
 */
public class UserLableActivity extends BaseActivity {

	private TextView title;
	private TextView checkedNum;
	private EditText editText;
	private LinearLayout navBack;
	private LinearLayout navSave;
	private LayoutInflater inflater; // 声明一个LayoutInflater
	private CustomListView lableView; // 声明一个自定义的ListView视图对象
	private LableAdapter adapter; // 声明一个自定义的ListView的Adapter
	/**
	 * Rebuilt on each save as "A;B;", with one trailing separator per checked label.
	 */
	private String yets = "";
	private ArrayList<Map> alllables = new ArrayList<Map>();
	private ArrayList<String> yetslables = new ArrayList<String>();
	/**
	 * Count of checked labels; taps keep it in step with the "1" flags.
	 */
	private int checkNum = 0;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Exceptions during setup are printed, not propagated.
		try {
			setContentView(R.layout.card_user_lable);

			inflater = LayoutInflater.from(activity);

			navBack = (LinearLayout) findViewById(R.id.nav_back);
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					activity.finish();
				}
			});

			title = (TextView) findViewById(R.id.nav_title);

			navSave = (LinearLayout) findViewById(R.id.nav_save);
			navSave.getChildAt(0).setBackgroundResource(R.mipmap.nav_submit_b);
			navSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					// Both are reset first, so a repeated save after a failed request does not
					// duplicate names.
					yets = "";
					yetslables.clear();
					for (int i = 0; i < alllables.size(); i++) {
						// Flags are the strings "1"/"0", compared as text.
						if (alllables.get(i).get("lable_checked").equals("1")) {
							String lable = (String) alllables.get(i).get("lable_name");
							yetslables.add(lable);
							yets += lable + ";";
						}
					}
					saveDataAsy();
				}
			});
			checkedNum = (TextView) findViewById(R.id.checked_num);

			lableView = (CustomListView) findViewById(R.id.lable_view);

			// Must run before initLabersView, which reads alllables and checkNum.
			initLabers();

			initLabersView();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds five entries in a fixed order, and that order is the display order. Each call appends
	 * to alllables and adds to checkNum.
	 */
	public void initLabers() {
		// A label counts as selected when its name occurs anywhere
		// in this string, so separators and order don't matter.
		String tagNames = Cache.userinfo.getPersonTagNames();

		if (StringUtils.isNotBlank(tagNames))
			if (tagNames.startsWith(";"))
				tagNames = tagNames.substring(1, tagNames.length());
		/******************** 0 ************************************/
		Map map0 = new HashMap();
		map0.put("lable_name", "企业家");
		// Pre-checked labels raise checkNum with no cap. If four were found, checkNum is 4, and
		// every tap on an unchecked label is refused until it falls below 3.
		if (tagNames.contains("企业家")) {
			map0.put("lable_checked", "1");
			checkNum++;
		} else {
			map0.put("lable_checked", "0");
		}
		alllables.add(map0);
		/******************** 1 ************************************/
		Map map1 = new HashMap();
		map1.put("lable_name", "战略导师");
		if (tagNames.contains("战略导师")) {
			map1.put("lable_checked", "1");
			checkNum++;
		} else {
			map1.put("lable_checked", "0");
		}
		alllables.add(map1);
		/******************** 2 ************************************/
		Map map2 = new HashMap();
		map2.put("lable_name", "企划师");
		if (tagNames.contains("企划师")) {
			map2.put("lable_checked", "1");
			checkNum++;
		} else {
			map2.put("lable_checked", "0");
		}
		alllables.add(map2);
		/******************** 3 ************************************/
		Map map3 = new HashMap();
		map3.put("lable_name", "工程师");
		if (tagNames.contains("工程师")) {
			map3.put("lable_checked", "1");
			checkNum++;
		} else {
			map3.put("lable_checked", "0");
		}
		alllables.add(map3);
		/******************** 4 ************************************/
		Map map4 = new HashMap();
		map4.put("lable_name", "产品经理");
		if (tagNames.contains("产品经理")) {
			map4.put("lable_checked", "1");
			checkNum++;
		} else {
			map4.put("lable_checked", "0");
		}
		alllables.add(map4);

	}

	private void initLabersView() {
		checkedNum.setText("已选择" + checkNum + "个标签来描述自己");

		// The adapter shares alllables, so edits made in the tap handler show after
		// notifyDataSetChanged.
		adapter = new LableAdapter(activity, alllables);
		lableView.setDividerHeight(10); // 设置CustomListView列表项间隔的高度
		lableView.setDividerWidth(10); // 设置CustomListView列表项间隔的宽度
		lableView.setAdapter(adapter);
		lableView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View view, final int postion, final long arg3) {

				Map map = alllables.get(postion);
				String checked = "0";
				// An unchecked entry is checked; a checked one is unchecked and the count drops.
				if (((String) map.get("lable_checked")).equals("0")) {
					checked = "1";
					checkNum++;

					// The count is raised first and then tested: at 3, a fourth pick makes it 4,
					// which rolls back to 3, shows a toast and returns with the entry unchanged.
					if (checkNum > 3) {
						checkNum--;
						Toast.makeText(UserLableActivity.this, "最多可选3个", Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					checked = "0";
					checkNum--;
				}
				checkedNum.setText("已选择" + checkNum + "个标签来描述自己");

				// The map is the same object, so remove and add keep it at the same position.
				map.remove("lable_checked");
				map.put("lable_checked", checked);
				alllables.remove(postion);
				alllables.add(postion, map);
				// Redraws the list so the changed flag shows.
				adapter.notifyDataSetChanged();
			}
		});
		lableView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> arg0, final View view, final int position, final long arg3) {
				// Shows the tapped position; returning true consumes the long press so it is not
				// also handled as a click.
				Toast.makeText(UserLableActivity.this, "Long点击了 : " + position, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
	}

	private void saveDataAsy() {

		if (!NetWorkTools.isNetAvailable(activity)) {
			Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
			return;
		}

		String url = "/sys/userUpdate";
		RequestParams params = new RequestParams();
		params.add("userId", Cache.userinfo.getUserId());
		// Strip the trailing ";" separator
		params.add("personTags", yets.length() > 0 ? yets.substring(0, yets.length() - 1) : "");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final int i, final Header[] headers, final byte[] bytes) {
				try {
					ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
					if (resInfo.getSuccess().equals("0")) {
						// The cache takes the server's returned tag names rather than yets.
						Cache.userinfo.setPersonTagNames(StringUtils.toString(resInfo.getData().get("personTagNames")));
						Intent resultIntent = new Intent();
						resultIntent.setClass(activity, UserInfoActivity.class);
						// The caller receives result 104 and the checked names in list order under
						// "lableList".
						resultIntent.putStringArrayListExtra("lableList", yetslables);
						setResult(104, resultIntent);
						UserLableActivity.this.finish();
					} else {
						Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(final int i, final Header[] headers, final byte[] bytes, final Throwable throwable) {
				Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
			}
		});
	}
}
