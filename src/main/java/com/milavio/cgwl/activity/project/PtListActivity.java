/*
 * Shows a paged list of platforms fetched from /platform/getList, with a banner, pull-to-refresh
 * and load-more on an XListView. pageNum and the shared data list are the paging state: onRefresh
 * resets both, onLoadMore advances the page, and each reply to loadDataAsy either appends its rows
 * or, on failure, steps the page back. Tapping a row opens PtDetActivity with the row's entityId,
 * and the add button opens PtEditActivity with request code 100; a non-cancelled return for that
 * code triggers a full refresh.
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
 * 平台列表
 */
public class PtListActivity extends BaseActivity implements XListView.IXListViewListener {

    // action bar views
    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navSearch;

    // 发布广告
    private TextView proAdd;

    // 分页参数
    private int pageNum = 0;
    /**
     * Read from the list.pagesize property when the activity is constructed; a non-numeric value
     * makes Integer.valueOf throw before onCreate runs.
     */
    protected int pageSize = Integer.valueOf(
            ReadProperties.getPropertyByStr("list.pagesize"));

    // 列表数据
    private ArrayList data = new ArrayList();
    // xListView
    private XListView listView;

    /**
     * Three entries, passed together with the three urls below to setBannerRes.
     */
    private int[] banner = new int[]{
            R.mipmap.xm_banner_1,
            R.mipmap.xm_banner_1,
            R.mipmap.xm_banner_1
    };

    // Global Config
    String url1 = ReadProperties.getPropertyByStr("server.url")
            + "/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url")
            + "/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url")
            + "/banner/android/xm_banner_3.jpg";
    private String[] urls = new String[]{url1, url2, url3};

    // 设置适配器
    private PtAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_pt_list);

            // 初始化按钮
            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.finish();
                }
            });
            navSearch = (LinearLayout) findViewById(R.id.nav_search);
            navSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intent = new Intent(activity, SearchActivity.class);
                    activity.startActivity(intent);
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("好平台");

            // 初始化ListVIew
            listView = (XListView) findViewById(R.id.listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner, urls);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Rows are the Maps appended from the server list; entityId is passed on under
                    // the key "ID".
                    Map hashMap = (Map) adapterView.getItemAtPosition(i);
                    intent = new Intent(activity, PtDetActivity.class);
                    intent.putExtra("ID", (String) hashMap.get("entityId"));

                    activity.startActivity(intent);
                }
            });

            // The adapter is built on the same data list that loadDataAsy appends to and onRefresh
            // clears, so each change shows after notifyDataSetChanged.
            adapter = new PtAdapter(activity, data);
            listView.setAdapter(adapter);

            // 发布广告
            proAdd = (TextView) findViewById(R.id.pro_add);
            proAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    intent = new Intent(activity, PtEditActivity.class);
                    // Request code 100 is matched in onActivityResult; PtEditActivity returns
                    // result 100 after a successful save.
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
     * 设置更新时间
     */
    private void onLoad() {
        // Called when the request finishes, with a reply or a failure.
        listView.stopRefresh();
        listView.stopLoadMore();
        // 设置刷新时间
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh() {
        // Page 0 is reloaded into an emptied list; rows vanish at once and reappear when the reply
        // arrives.
        pageNum = 0;
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore() {
        // pageNum advances before the request; onFailure steps it back.
        pageNum = pageNum + 1;
        loadDataAsy();
    }

    /**
     * 平台数据加载
     */
    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        // pageNo starts at 0; after two load-mores whose requests both succeeded it is 2.
        params.add("pageNo", String.valueOf(pageNum));
        params.add("pageSize", String.valueOf(pageSize));
        HttpUtil.post("/platform/getList",
                params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        // The refresh and load-more indicators stop before parsing, so they stop
                        // even when the reply cannot be parsed.
                        onLoad();
                        try {
                            ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                            // Rows are appended and never replace old ones, which is why a refresh
                            // clears data first; a non-"0" code adds nothing and leaves pageNum
                            // advanced.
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
                        // Undoes the increment from onLoadMore so the same page is requested next
                        // time; after a failed refresh this makes pageNum -1, so the next
                        // load-more requests page 0.
                        pageNum--;
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-cancel result for request 100 reloads the list from page 0.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 100:
                    onRefresh();
                    break;
                default:
                    break;
            }
        }
    }
}
