/*
 * Shows a paged list of channel entries from "/channel/getList", with pull-to-refresh and
 * load-more both feeding loadDataAsy through pageNum. Refresh resets pageNum to 0 and clears data;
 * load-more advances it, and a failed request steps it back. Tapping an entry opens QdDetActivity
 * with its entityId. The add button opens QdEditActivity, whose result code 100 triggers a
 * refresh.
 */
package com.milavio.cgwl.activity.project;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 好渠道
 */

public class QdListActivity extends BaseActivity implements
		XListView.IXListViewListener {
	private LinearLayout navBack;
	private LinearLayout navSearch;
	private TextView title;
	private TextView proAdd;
	private XListView listView;

	// 分页
	private int pageNum = 0;
	/**
	 * Read from list.pagesize in the constructor, before onCreate; Integer.valueOf throws if that
	 * property is not a number.
	 */
	protected int pageSize;

	private QdAdapter adapter;
	/**
	 * Shared with QdAdapter, so the list changes by mutating this object and then calling
	 * notifyDataSetChanged.
	 */
	private ArrayList data = new ArrayList<Map<String, String>>();

	private int[] banner = { R.mipmap.xm_banner_1, R.mipmap.xm_banner_1,
			R.mipmap.xm_banner_1 };
	String url1 = ReadProperties.getPropertyByStr("server.url")
			+ "/banner/android/xm_banner_1.jpg";
	String url2 = ReadProperties.getPropertyByStr("server.url")
			+ "/banner/android/xm_banner_2.jpg";
	String url3 = ReadProperties.getPropertyByStr("server.url")
			+ "/banner/android/xm_banner_3.jpg";
	private String urls[] = { url1, url2, url3 };

	public QdListActivity() {
		this.pageSize = Integer.valueOf(ReadProperties
				.getPropertyByStr("list.pagesize"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			setContentView(R.layout.pro_qd_list);

			navBack = (LinearLayout) findViewById(R.id.nav_back);
			navBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			
			navSearch = (LinearLayout) findViewById(R.id.nav_search);
			navSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent(activity,SearchActivity.class);
					activity.startActivity(intent);
				}
			});
			title = (TextView) findViewById(R.id.nav_title);
			title.setText("好渠道");

			listView = (XListView) findViewById(R.id.listView);
			listView.setPullRefreshEnable(true);
			listView.setPullLoadEnable(true);
			listView.setXListViewListener(this);
			listView.setBannerHeight(160);
			listView.setBannerRes(banner, urls);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Map map = (Map) parent.getItemAtPosition(position);
					intent = new Intent(activity, QdDetActivity.class);
					// entityId is read as a String from the row map, and the detail screen
					// receives it under "ID".
					intent.putExtra("ID", (String)map.get("entityId"));
					activity.startActivity(intent);
				}
			});
			adapter = new QdAdapter(activity, data);
			listView.setAdapter(adapter);

			proAdd = (TextView) findViewById(R.id.pro_add);
			proAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					intent = new Intent(activity, QdEditActivity.class);
					// Request code 100 is sent, but onActivityResult switches on the result code
					// alone.
					activity.startActivityForResult(intent, 100);
				}
			});

			loadDataAsy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops both pull indicators and stamps the refresh time. It is called when a request
	 * completes.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		listView.setRefreshTime(df.format(new Date()));
	}

	/**
	 * Clears the rows before loading page 0, so a refreshed list never mixes in old rows.
	 */
	public void onRefresh() {
		pageNum = 0;
		data.clear();
		adapter.notifyDataSetChanged();
		loadDataAsy();
	}

	@Override
	public void onLoadMore() {
		// Advances first so the request asks for the next page; onFailure undoes this.
		pageNum++;
		loadDataAsy();
	}

	private void loadDataAsy() {
		RequestParams params = new RequestParams();
		params.add("pageNo", String.valueOf(pageNum));
		params.add("pageSize", String.valueOf(pageSize));
		HttpUtil.post("/channel/getList", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				// onLoad runs before parsing, so the indicators stop even if parsing throws.
				onLoad();
				try {
					ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
					if (resInfo.getSuccess().equals("0")) {
						List<Map<String, String>> ls = resInfo.getList("list");
						// Rows are appended; only onRefresh clears them.
						data.addAll(ls);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes,
					Throwable throwable) {
				onLoad();
				// Stepping back means the next load-more asks again for the page that failed.
				pageNum--;
				Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 comes from QdEditActivity after a successful publish.
		switch (resultCode) {
		case 100:
			this.onRefresh();
			break;
		default:
			break;
		}
	}
}
