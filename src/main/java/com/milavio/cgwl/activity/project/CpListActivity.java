/*
 * Shows the product list one page at a time in a pull-to-refresh list with a banner, fetching
 * pages from the server's product list endpoint. The refresh and load-more callbacks share pageNum
 * and the data list. Refresh clears both and asks again for page 0; load-more asks for the next
 * page and appends its rows. Tapping a row opens the detail screen with that row's entityId. The
 * add button opens the edit screen, and any return from it other than a cancel triggers a full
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

public class CpListActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;
    private CpAdapter adapter;
    private TextView title, proAdd;
    private LinearLayout navBack, navSearch;
    private int pageNum = 0;
    /**
     * list.pagesize must hold an integer; otherwise Integer.valueOf throws while the activity is
     * being constructed.
     */
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));
    /**
     * A raw list of row maps handed to the adapter. It is changed in place, and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList data = new ArrayList();
    private int[] banner = new int[]{R.mipmap.xm_banner_1, R.mipmap.xm_banner_1, R.mipmap.xm_banner_1};
    /**
     * The banner image addresses are built from the server.url property.
     */
    String url1 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url") + "/banner/android/xm_banner_3.jpg";
    private String[] urls = {url1, url2, url3};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_cp_list);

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
            title.setText("好产品");

            listView = (XListView) findViewById(R.id.listView);
            // Both pull gestures report to this activity through onRefresh and onLoadMore.
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner, urls);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Each row is a map from the server reply, and its entityId becomes the ID
                    // extra that the detail screen receives.
                    Map item = (Map) parent.getItemAtPosition(position);
                    intent = new Intent(activity, CpDetActivity.class);
                    intent.putExtra("ID", (String) item.get("entityId"));
                    activity.startActivity(intent);
                }
            });

            adapter = new CpAdapter(activity, data);
            listView.setAdapter(adapter);

            proAdd = (TextView) findViewById(R.id.pro_add);
            proAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    intent = new Intent(activity, CpEditActivity.class);
                    // 100 must match the case in onActivityResult; any result but a cancel
                    // reloads the list.
                    startActivityForResult(intent, 100);
                }
            });

            // The first load asks for page 0.
            loadDataAsy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the reply or the failure arrives, so the indicators stop then. The time uses a
     * 24-hour clock, e.g. "14:05:09".
     */
    private void onLoad() {
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        // Rows are cleared before the request is sent, so the list stays empty until the reply
        // arrives.
        pageNum = 0;
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore() {
        // pageNum is incremented before the request, and onFailure decrements it again so the next
        // load-more asks for the same page. For example, from 2, load-more asks for 3, and a
        // failure leaves pageNum at 2.
        pageNum++;
        loadDataAsy();
    }

    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        // pageNo counts from 0, and pageSize comes from the property file.
        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));
        HttpUtil.post("/product/getList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The indicators are stopped before parsing, so they stop even if the reply cannot
                // be read.
                onLoad();
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only a success value of "0" appends rows, and new rows go after the existing
                    // ones.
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

    /**
     * 接收发布成功推送新数据，并调用收新刷新方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // Any request code other than 100 is ignored. A result from the edit screen clears the
            // list and loads page 0 again.
            case 100:
                onRefresh();
                break;
        }
    }
}
