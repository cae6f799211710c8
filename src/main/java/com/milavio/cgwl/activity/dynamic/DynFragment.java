/*
 * Shows the dynamic feed in a pull-to-refresh list and pages through it from the server's
 * "/dynamic/getList" endpoint. The fragment owns the data list and shares it with a DynAdapter, so
 * each successful response appends rows and updates the banner texts before notifying the adapter.
 * pageNum tracks the page last asked for: refresh resets it to 0 and clears the rows, load-more
 * advances it, and a failed load steps it back.
 */
package com.milavio.cgwl.activity.dynamic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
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

public class DynFragment extends Fragment implements XListView.IXListViewListener {

	private MainActivity activity;
	private XListView listView;
	private String banTime;
	private String banDate;
	private String banTitle;
	private View view;
	private LinearLayout navSearch;
	/**
	 * Passed to the adapter, which reads this same list, so any change here must be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private DynAdapter adapter;
	/**
	 * Page indexes start at 0, and 0 is the first page sent as pageNo.
	 */
	private int pageNum = 0;
	/**
	 * Read from the properties file; Integer.valueOf throws if the value is not an integer, and
	 * then the fragment cannot be constructed.
	 */
	protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (MainActivity) getActivity();
		Date date = new Date();
		// Default banner texts until the first successful response: the current time as hours and
		// minutes, the date with a two-digit year, and a fixed title.
		SimpleDateFormat timedf = new SimpleDateFormat("HH:mm");
		banTime = timedf.format(date);
		SimpleDateFormat datedf = new SimpleDateFormat("yy/MM/dd");
		banDate = datedf.format(date);
		banTitle = "远航汇是一个领袖讲故事的平台";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.dyn_home, null);
		navSearch = (LinearLayout) view.findViewById(R.id.nav_search);
		navSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(activity, SearchActivity.class);
				activity.startActivity(intent);
			}
		});

		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		listView.setBannerHeight(0);

		adapter = new DynAdapter(activity, data);
		// Set before the first load, so the banner shows these defaults until the server's topMap
		// replaces them.
		adapter.setBanner(banTime, banDate, banTitle);
		listView.setAdapter(adapter);
		new Thread() {
			public void run() {
				super.run();
				loadDataAsy();
			};
		}.run();
		return view;
	}

	/**
	 * Ends both the refresh and the load-more indicators and stamps the list with the current time
	 * as hours, minutes and seconds.
	 */
	private void onLoad() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
		listView.setRefreshTime(df.format(new Date()));
	}

	@Override
	public void onRefresh() {
		// Order matters: the page goes back to 0 and the rows are cleared and shown empty before
		// the first page is asked for again, so fresh results are not appended to stale ones.
		this.pageNum = 0;
		data.clear();
		adapter.notifyDataSetChanged();
		loadDataAsy();
		onLoad();
	}

	@Override
	public void onLoadMore() {
		// Advances before the request, and the handlers below step it back on failure. At pageNum
		// 2, load-more asks for page 3; a failure returns it to 2, so the next load-more asks for
		// page 3 again.
		pageNum++;
		loadDataAsy();
		onLoad();
	}

	private void loadDataAsy() {
		RequestParams params = new RequestParams();
		// Sends the page index and size; each successful page is appended to the end of the list.
		params.add("pageNo", String.valueOf(pageNum));
		params.add("pageSize", String.valueOf(pageSize));
		HttpUtil.post("/dynamic/getList", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				try {
					ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
					// "0" marks success. Anything else shows the server's message, leaves the
					// list unchanged and takes back a load-more's page, so it is asked for again.
					if (resInfo.getSuccess().equals("0")) {
						// topMap supplies the banner texts under timeStr, dateStr and titleStr;
						// they are set before notifyDataSetChanged so the redraw picks them up.
						Map<String, String> topMap = resInfo.getMap("topMap");
						adapter.setBanner(topMap.get("timeStr"), topMap.get("dateStr"), topMap.get("titleStr"));
						
						List<Map<String, String>> ls = resInfo.getList("list");
						data.addAll(ls);
						adapter.notifyDataSetChanged();
						
					} else {
						Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
						if (pageNum > 0) {
							pageNum--;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				// A network or HTTP failure shows a generic message, and the guard keeps pageNum
				// from dropping below 0 when the first page fails.
				Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
				if (pageNum > 0) {
					pageNum--;
				}
			}
		});
	}
}
