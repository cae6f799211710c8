/*
 * Shows a paged, pull-to-refresh list of leader entries fetched from "/leader/getList", with a
 * banner strip above the rows. onCreate wires the header buttons, the list and its adapter, then
 * loads page 0. onRefresh resets to page 0 and clears the rows, onLoadMore advances the page, and
 * both end in loadDataAsy. Each successful response is appended to the data list that LxAdapter
 * renders, and onLoad stops whichever spinner is running. Tapping a row opens LxDetActivity with
 * that row's entityId, and the add button opens LxEditActivity, whose result code 100 reloads
 * everything.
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
 * 好领袖
 */
public class LxListActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * Rows come from "/leader/getList".
     */
    private XListView listView;

    private LinearLayout navBack;

    private LinearLayout navSearch;

    private TextView proAdd;

    private TextView title;

    /**
     * Zero-based page index sent as pageNo. onLoadMore raises it, onRefresh resets it, and a
     * failed request lowers it again.
     */
    private int pageNum = 0;

    /**
     * Read once per instance from the list.pagesize property; Integer.valueOf throws
     * NumberFormatException during construction if the property is absent or not a whole number.
     */
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));

    private LxAdapter adapter;

    /**
     * Rows accumulate here across pages, and the adapter holds this same list, so changes made
     * here show after notifyDataSetChanged.
     */
    private ArrayList data = new ArrayList();

    /**
     * Local drawables, paired index by index with the remote banner URLs below; both arrays go to
     * setBannerRes together.
     */
    private int[] banner = {R.mipmap.xm_banner_1,R.mipmap.xm_banner_1,R.mipmap.xm_banner_1};


    /**
     * Banner URLs are built from the server.url property when the activity object is created.
     */
    String url1 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_3.jpg";
    private String[] urls = {url1,url2,url3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception while wiring views is only printed, so a missing view id leaves the screen
        // partly set up instead of crashing.
        try{
            setContentView(R.layout.pro_lx_list);

            // header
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
                    intent= new Intent(activity,SearchActivity.class);
                    activity.startActivity(intent);
                }
            });

            title = (TextView) findViewById(R.id.nav_title);
            title.setText("好领袖");

            // 中间区域
            listView = (XListView) findViewById(R.id.listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner,urls);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each row is a Map taken from the response, and its entityId must be a String
                    // or the cast throws.
                    Map map = (Map) adapterView.getItemAtPosition(i);
                    intent = new Intent(activity,LxDetActivity.class);
                    intent.putExtra("ID",(String) map.get("entityId"));
                    activity.startActivity(intent);
                }
            });

            adapter = new LxAdapter(activity,data);
            listView.setAdapter(adapter);


            // header
            proAdd = (TextView) findViewById(R.id.pro_add);
            proAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity,LxEditActivity.class);
                    // Started for a result; onActivityResult reloads the list when the returned
                    // result code is 100.
                    activity.startActivityForResult(intent,100);
                }
            });

                loadDataAsy();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at the end of every request, success or failure, so neither the refresh nor the
     * load-more indicator keeps spinning. The stamp is local time, for example 14:05:09.
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        // Clearing before the reload keeps page 0 from being appended after stale rows.
        pageNum = 0;
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore() {
        // Example: with pages 0 and 1 shown, this requests page 2, and its rows are appended below
        // the existing ones.
        pageNum ++;
        loadDataAsy();
    }

    private void loadDataAsy(){
        RequestParams params = new RequestParams();

        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));

        // Both callbacks call onLoad first, so the indicators stop whatever the outcome.
        HttpUtil.post("/leader/getList", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onLoad();
                ResponseObject resInfo = null;
                try{
                    resInfo = ProtocolHelper.parserRes(new String(responseBody));
                    // A success value of "0" means the request worked. Any other value leaves the
                    // list unchanged and shows no message. A null body or success field throws,
                    // and the catch below absorbs it.
                    if (resInfo.getSuccess().equals("0")){
                        List<Map<String, String>> ls = resInfo.getList("list");
                        data.addAll(ls);
                        adapter.notifyDataSetChanged();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                onLoad();
                // Undoes the increment from onLoadMore so the next load-more asks for the same
                // page again.
                pageNum--;
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the result code is checked here, not the request code.
        switch(resultCode) {
            case 100:
                onRefresh();

                break;
        }
    }
}
