/*
 * Drives a live search screen: every edit of the search box shows a static menu when the box is
 * empty, or else shows a result list and posts the text to the server. One container shows one of
 * two views inflated once in onCreate, and switchView swaps them. Replies are checked against the
 * current box text, and a matching success reply is handed to SearchAdapter as category keys plus
 * the parsed data map.
 */
package com.milavio.cgwl.activity.search;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SearchActivity extends BaseActivity {

	private EditText search;
	private ImageView searchClean;
	private TextView navBack;
	private ListView listView;
	private LinearLayout container;
	private LinearLayout progress;
	private View menu;
	private View list;

	/**
	 * Runs on every edit, including the empty text set by the clean button; typing "ab" posts "a"
	 * and then "ab".
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			try {
				if (s.toString().equals("")) {
					switchView(menu); // 显示默认菜单内容
				} else {
					switchView(list); // 显示结果内容
					loadDataAsy(s.toString());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.search_home);

			container = (LinearLayout) findViewById(R.id.container); // 搜索主体框
			navBack = (TextView) findViewById(R.id.nav_search_can); // 返回按钮
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 回退
					activity.finish();
				}
			});

			search = (EditText) findViewById(R.id.nav_search_key); // 搜索框
			search.addTextChangedListener(textWatcher); // 添加事件

			searchClean = (ImageView) findViewById(R.id.nav_search_clean); // 清空
			searchClean.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					search.setText("");
				}
			});

			// Inflated once and reused; listView and progress sit inside list, so they exist even
			// while the menu is shown.
			menu = LayoutInflater.from(activity).inflate(R.layout.search_menu, null);
			list = LayoutInflater.from(activity).inflate(R.layout.search_list, null);
			listView = (ListView) list.findViewById(R.id.listView);
			progress = (LinearLayout) list.findViewById(R.id.search_progress);

			// The box is empty at creation, so the menu shows first.
			switchView(menu);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 切换视图
	 *
	 * @throws Exception
	 */
	private void switchView(View view) throws Exception {
		// Removing first matters because a view can have only one parent: each typed character
		// calls switchView(list) again, and adding list while it is still attached would throw.
		container.removeAllViews();
		container.addView(view);
	}

	/**
	 * 更新列表
	 */
	private void loadDataAsy(final String searchKey) {
		progress.setVisibility(View.VISIBLE);

		RequestParams params = new RequestParams();
		// The adapter shows at most the first two entries per category, the same number as
		// pageSize.
		params.add("pageNo", "0");
		params.add("pageSize", "2");
		params.add("searchType", "");
		params.add("searchKey", searchKey);

		HttpUtil.post("/dynamic/searchList", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				// A reply to an older query is dropped: the box has changed since it was sent.
				if (!searchKey.equals(search.getText().toString())) {
					return;
				}
				// Hidden only after the staleness check, so a stale reply leaves the spinner for
				// the newer request to clear.
				progress.setVisibility(View.GONE);
				try {
					ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
					// The success code "0" replaces the adapter, or clears it when the data is
					// empty. Any other reply leaves the earlier results on screen.
					if (resInfo.getSuccess().equals("0")) {
						Map<String, Object> data = resInfo.getData();
						if (data != null && !data.isEmpty()) {
							// Keys become row labels in the map's iteration order.
							List<String> tempKey = new ArrayList<String>();
							for (String key : data.keySet()) {
								tempKey.add(key);
							}
							SearchAdapter adapter = new SearchAdapter(activity, tempKey, data);
							listView.setAdapter(adapter);
						} else {
							listView.setAdapter(null);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				// A failed request only hides the spinner; the earlier results stay.
				progress.setVisibility(View.GONE);
			}
		});
	}

}
