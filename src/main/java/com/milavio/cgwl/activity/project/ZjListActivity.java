/*
 * Shows the fund listings in a paged pull-to-refresh list under a three-image banner, and opens
 * the detail, search and edit screens. pageNum and the data list are shared by refresh, load-more
 * and the request callbacks: refresh resets to page 0 and empties the list, load-more advances the
 * page, and each successful response appends its rows. A failed request steps the page back, so
 * the next load-more asks for the same page again. When the edit screen returns result code 100,
 * the list is reloaded from the first page.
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

public class ZjListActivity extends BaseActivity implements XListView.IXListViewListener {
    private LinearLayout navBack;
    private LinearLayout navSearch;
    private TextView title;
    private XListView listView;
    private ZjAdapter adapter;
    /**
     * Zero-based page sent as pageNo; only onRefresh, onLoadMore and the failure callback change
     * it.
     */
    private int pageNum=0;
    /**
     * Read from the list.pagesize property once per instance; Integer.valueOf throws if the
     * property is missing or not a number.
     */
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));
    private ArrayList data = new ArrayList();
    private TextView proAdd;

    /**
     * Three local images paired by position with three banner URLs built from the server.url
     * property.
     */
    private int[] banner = {R.mipmap.xm_banner_1,R.mipmap.xm_banner_1,R.mipmap.xm_banner_1};
    String url1 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_3.jpg";
    private String[] urls = {url1,url2,url3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_zj_list);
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
            title.setText("好资金");


            listView = (XListView) findViewById(R.id.listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner,urls);


            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows are the maps appended from the response, and the entityId value is
                    // handed to the detail screen under "ID".
                    Map map = (Map) parent.getItemAtPosition(position);
                    intent = new Intent(activity, ZjDetActivity.class);
                    intent.putExtra("ID", (String) map.get("entityId"));
                    activity.startActivity(intent);
                }

            });
            adapter = new ZjAdapter(activity, data);
            listView.setAdapter(adapter);

            proAdd = (TextView) findViewById(R.id.pro_add);
            proAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity, ZjEditActivity.class);
                    // Request code 100; onActivityResult checks only the result code, not this
                    // request code.
                    activity.startActivityForResult(intent,100);
                }
            });

            // Loads page 0 as soon as the screen is built.
            loadDataAsy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the response or the failure arrives, so the indicators stop then.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        // The label shows the time of the last finished load.
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        pageNum=0;
        // The adapter is told at once, so the old rows disappear before the new page arrives.
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request; if page 2 is asked for and fails, pageNum goes
        // to 3 and back to 2.
        pageNum++;
        loadDataAsy();
    }

    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));
        HttpUtil.post("/fund/getList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The indicators stop before parsing, so they stop even when parsing throws.
                onLoad();
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    if (resInfo.getSuccess().equals("0")) {
                        List<Map<String, String>> ls = resInfo.getList("list");
                        // Rows are appended, not replaced; a refresh has already emptied the list,
                        // so page 0 starts it over.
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
                // Undoes the increment from onLoadMore so the failed page is asked for again.
                pageNum--;
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            // Result code 100 comes from ZjEditActivity after a successful post and triggers a
            // reload from page 0.
            case 100:
                onRefresh();
                break;
        }
    }
}
