/*
 * Shows a paged, pull-to-refresh list under a banner, split into two segments, EVENT and SEEK.
 * Each segment reads its own server list and has its own adapter. Both adapters wrap the same data
 * list, so clearing it and notifying both empties whichever one is on screen. onResume, segment
 * taps and pull-to-refresh reset pageNum to 0, clear data and call loadDataAsy, while pull-up asks
 * for the next page. A reply is appended only if the segment it was sent for is still selected, a
 * failed request hands back the page it took, and row taps open the detail screen for the current
 * segment.
 */
package com.milavio.cgwl.activity.college;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.activity.user.LoginActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class ColFragment extends Fragment implements XListView.IXListViewListener {
    private View view;
    private MainActivity activity;
    // 标头布局的控件
    private LinearLayout navSearch;
    private LinearLayout navEidt;

    private LinearLayout segmBg;
    private TextView segmLeft;
    private TextView segmRrigh;
    private String segmentType;    //切换标识

    private XListView listView;
    private EventAdapter eventAdapter;
    private SeekAdapter seekAdapter;
    /**
     * Zero-based page index sent as pageNo. It is reset to 0 on refresh, raised by one per
     * load-more and lowered again when that request fails.
     */
    private int pageNum = 0;
    /**
     * Rows asked for per request, read from the list.pagesize property when the fragment is
     * created. Integer.valueOf throws if that value is not a number.
     */
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast means this fragment can only sit in MainActivity. That activity is the context
        // for every intent, adapter and toast here.
        activity = (MainActivity) getActivity();
        segmentType = "EVENT";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.col_home, null);
        navSearch = (LinearLayout) view.findViewById(R.id.nav_search);
        navSearch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(activity, SearchActivity.class);
                activity.startActivity(intent);
            }
        });
        navEidt = (LinearLayout) view.findViewById(R.id.nav_eidt);
        navEidt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A non-null, non-empty userId counts as logged in, and anything else sends the
                // tap to login instead of the editor. segmClick shows this button only while SEEK
                // is selected.
                if (Cache.userinfo.getUserId() != null && !Cache.userinfo.getUserId().equals("")) {
                    Intent intent = new Intent(activity, SeekEditActivity.class);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        segmBg = (LinearLayout) view.findViewById(R.id.nav_segment);
        segmLeft = (TextView) view.findViewById(R.id.nav_segment_left);
        segmLeft.setOnClickListener(segmClick);
        segmRrigh = (TextView) view.findViewById(R.id.nav_segment_right);
        segmRrigh.setOnClickListener(segmClick);

        listView = (XListView) view.findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setBannerHeight(260);
        listView.setBannerRes(banner, urls);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through the list's adapter, so a real row yields one of
                // the maps in data. Rows with no map behind them give null and are ignored.
                Map map = (Map) parent.getItemAtPosition(position);
                if (map != null) {
                    // The segment at tap time picks the detail screen. Both screens get the row's
                    // entityId under the key ID, and EventDetActivity reads it back as its
                    // eventId.
                    if (segmentType.equals("EVENT")) {
                        Intent intent = new Intent(activity, EventDetActivity.class);
                        intent.putExtra("ID", (String) map.get("entityId"));
                        activity.startActivity(intent);
                    } else {
                        Intent intent = new Intent(activity, SeekDetActivity.class);
                        intent.putExtra("ID", (String) map.get("entityId"));
                        activity.startActivity(intent);
                    }
                }
            }
        });
        // Both adapters are built over the same data list, so there is one set of rows. Only the
        // adapter passed to setAdapter is drawn.
        eventAdapter = new EventAdapter(activity, data);
        seekAdapter = new SeekAdapter(activity, data);
        listView.setAdapter(eventAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Data is cleared on every resume so the reload replaces the list instead of
                // appending to it, from page 0.
                pageNum = 0;
                data.clear();
                eventAdapter.notifyDataSetChanged();
                seekAdapter.notifyDataSetChanged();
                loadDataAsy();
            }
        }.run();
    }

    /**
     * Sets segmentType, the edit button's visibility, the segment colours and the attached
     * adapter, then reloads page 0 through onRefresh. Example: tapping the right half selects SEEK
     * and shows the edit button, and the next request goes to /info/getList.
     */
    private View.OnClickListener segmClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.nav_segment_left) {
                segmentType = "EVENT";
                navEidt.setVisibility(View.INVISIBLE);
                segmBg.setBackgroundResource(R.mipmap.nav_segment_left);
                segmLeft.setTextColor(getResources().getColor(R.color.nav_col_01));
                segmRrigh.setTextColor(getResources().getColor(R.color.nav_col_02));
                data.clear();
                seekAdapter.notifyDataSetChanged();
                listView.setAdapter(eventAdapter);
                eventAdapter.notifyDataSetChanged();
            }
            if (view.getId() == R.id.nav_segment_right) {
                segmentType = "SEEK";
                navEidt.setVisibility(View.VISIBLE);
                segmBg.setBackgroundResource(R.mipmap.nav_segment_right);
                segmLeft.setTextColor(getResources().getColor(R.color.nav_col_02));
                segmRrigh.setTextColor(getResources().getColor(R.color.nav_col_01));
                data.clear();
                eventAdapter.notifyDataSetChanged();
                listView.setAdapter(seekAdapter);
                seekAdapter.notifyDataSetChanged();
            }
            // Runs for either half, so tapping the half already selected simply reloads it.
            onRefresh();
        }
    };

    /**
     * Stops both the refresh and load-more indicators and stamps the header with the current time
     * as HH:mm:ss.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        listView.setRefreshTime(df.format(new Date()));
    }

    /**
     * refresh
     */
    @Override
    public void onRefresh() {
        pageNum = 0;
        data.clear();
        eventAdapter.notifyDataSetChanged();
        seekAdapter.notifyDataSetChanged();
        loadDataAsy();
        onLoad();
    }

    /**
     * load
     */
    @Override
    public void onLoadMore() {
        // Advances before the request so that pageNo names the next page. Example: with pageNum 2,
        // a pull-up sends pageNo 3, and if that request fails onFailure returns pageNum to 2.
        pageNum = pageNum + 1;
        loadDataAsy();
        onLoad();
    }

    /**
     * Local images and remote URLs for the three banner slides, passed together to setBannerRes.
     * Each URL is built from server.url when the fragment is created.
     */
    private int[] banner = {R.mipmap.college_banner_1, R.mipmap.college_banner_1, R.mipmap.college_banner_1};
    String url1 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/college_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/college_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/college_banner_3.jpg";
    private String[] urls = {url1, url2, url3};
    /**
     * Rows of the selected segment as maps parsed from the server list. This list is shared by
     * both adapters and is only ever appended to or cleared.
     */
    private ArrayList<Map> data = new ArrayList<>();

    /**
     * 异步获取数据
     */
    private void loadDataAsy() {
        String url = "";
        if (segmentType.equals("EVENT")) {
            url = "/course/getList";
        }
        if (segmentType.equals("SEEK")) {
            url = "/info/getList";
        }
        RequestParams params = new RequestParams();
        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));
        // Captured at send time so the reply can be compared with segmentType when it arrives.
        final String segment = segmentType;
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // A reply for a segment the user has since left is dropped.
                if (!segment.equals(segmentType)) {
                    return;
                }
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // A success code of "0" carries the list. Any other code shows the server's
                    // message and leaves data as it is.
                    if (resInfo.getSuccess().equals("0")) {
                        List<Map<String, String>> ls = resInfo.getList("list");
                        data.addAll(ls);
                        // A page with fewer than 10 rows is taken as the last one and turns
                        // pull-up loading off, while a larger page turns it back on. Example: 7
                        // rows disable load-more and 10 keep it.
                        if (ls != null && ls.size() < 10) {
                            listView.setPullLoadEnable(false);
                        } else {
                            listView.setPullLoadEnable(true);
                        }
                        if (segmentType.equals("EVENT")) {
                            eventAdapter.notifyDataSetChanged();
                        }
                        if (segmentType.equals("SEEK")) {
                            seekAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Parse errors are only logged, and the list keeps what it had.
                    e.printStackTrace();
                }
            }

            // Failures leave the list unchanged and show nothing to the user; a failed load-more
            // gives its page back.
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (pageNum > 0) {
                    pageNum--;
                }
            }
        });
    }
}
