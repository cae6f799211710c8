/*
 * Shows a paged list from /dztg/getList for the type given in the TYPE extra, under a banner
 * header, and opens DztgDetActivity for a tapped row. onCreate wires the views and asks for page
 * 0. onRefresh resets pageNum to 0 and empties data, and onLoadMore raises pageNum; both then call
 * loadDataAsy. Its callbacks stop the list indicators through onLoad and append returned rows to
 * data, the same list the SeekAdapter reads. A failed request steps pageNum back by one.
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
import com.milavio.cgwl.activity.college.SeekAdapter;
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
 * 招商定制 / 私人定制 / 品牌推广 list, chosen by the "TYPE" extra (ZSDZ / SRDZ / PPTG), with
 * pull-to-refresh and load-more paging starting at page 0.
 */
public class DztgListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private SeekAdapter adapter;
    private TextView title;
    private LinearLayout navBack, navSearch;
    /**
     * Set once from the TYPE extra, then sent as dztgType with every page request and forwarded to
     * the detail screen.
     */
    private String dztgType;
    /**
     * Zero-based page index: 0 after a refresh, raised by load-more, lowered again by onFailure.
     */
    private int pageNum = 0;
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));
    /**
     * The same list object is handed to the SeekAdapter in onCreate, so rows appended here appear
     * after notifyDataSetChanged; each row is one map from the response list.
     */
    private ArrayList data = new ArrayList();
    /**
     * This array and urls both have three entries and are passed together to setBannerRes.
     */
    private int[] banner = new int[]{R.mipmap.xm_banner_1, R.mipmap.xm_banner_1, R.mipmap.xm_banner_1};
    String url1 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_3.jpg";
    private String[] urls = {url1, url2, url3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is printed and swallowed, leaving the activity open with
        // whatever was wired before it.
        try {
            dztgType = getIntent().getStringExtra("TYPE");
            setContentView(R.layout.pro_dztg_list);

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
                    intent = new Intent(activity, SearchActivity.class);
                    activity.startActivity(intent);
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText(DztgDetActivity.typeName(dztgType));

            listView = (XListView) findViewById(R.id.listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner, urls);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are the response maps; their entityId becomes the ID extra that the
                    // detail screen loads by, and the list type goes along as TYPE.
                    Map item = (Map) parent.getItemAtPosition(position);
                    intent = new Intent(activity, DztgDetActivity.class);
                    intent.putExtra("ID", (String) item.get("entityId"));
                    intent.putExtra("TYPE", dztgType);
                    activity.startActivity(intent);
                }
            });

            // adapter and data must exist before loadDataAsy, because its success callback calls
            // adapter.notifyDataSetChanged.
            adapter = new SeekAdapter(activity, data);
            listView.setAdapter(adapter);

            loadDataAsy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called first in both callbacks, so the pull and load-more indicators both stop whichever one
     * started the request, even if parsing the body later throws; the refresh label gets the
     * current time, e.g. 14:05:09.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        pageNum = 0;
        // Rows are cleared before the request so that page 0 is not appended after the old rows.
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request; onFailure lowers it again, so a failed load-more asks for the
        // same page next time.
        pageNum++;
        loadDataAsy();
    }

    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));
        params.add("dztgType", dztgType);
        // Asynchronous POST to the server.url setting plus /dztg/getList; this method returns
        // before either callback runs.
        HttpUtil.post("/dztg/getList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                onLoad();
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only success code "0" appends rows; any other code, or an empty list, leaves
                    // data as it was with no message.
                    if (resInfo.getSuccess().equals("0")) {
                        List<Map<String, String>> ls = resInfo.getList("list");
                        data.addAll(ls);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                onLoad();
                pageNum--;
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
