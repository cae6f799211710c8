/*
 * Shows a paged list of projects of one of two types, "HQYX" or "ZSXM", chosen through a segment
 * control that XmAdapter reports back. Every load reads pageNum and projectType and appends its
 * rows to the data list shared with the adapter. A refresh or a type switch clears data and resets
 * pageNum to 0, and load-more increments it. The publish button, shown only for "ZSXM", opens
 * XmEditActivity for result 100, and a returned result triggers a refresh.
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
 * 好项目列表
 */
public class XmListActivity extends BaseActivity implements XListView.IXListViewListener{
    private LinearLayout navBack;
    private LinearLayout navSearch;
    private TextView title;
    private TextView proAdd;//发布项目按钮，仅在ZSXM类型下显示
    private XListView listView;
    private XmAdapter adapter;
    /**
     * Page index sent as "pageNo"; it starts at 0 and is reset there by a refresh or a segment
     * switch.
     */
    private int pageNum=0;
    protected int pageSize  = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));
    /**
     * This raw list of row maps is shared with the adapter; loads append to it in place and then
     * notify the adapter.
     */
    private ArrayList data = new ArrayList();
    /**
     * The three local images pair by position with the three server URLs below for the banner
     * rotation.
     */
    private int[] banner = {R.mipmap.xm_banner_1,R.mipmap.xm_banner_1,R.mipmap.xm_banner_1};//广告轮循
    String url1 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_1.jpg";
    String url2 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_2.jpg";
    String url3 = ReadProperties.getPropertyByStr("server.url")+"/banner/android/xm_banner_3.jpg";

    private String[] urls = {url1,url2,url3};

    private LinearLayout pro_segment;
    /**
     * The list starts on the left segment, "HQYX"; the segment callback keeps projectType, proAdd
     * and the adapter's tag in step.
     */
    private String projectType = "HQYX";
    private String pro_segment_tag = "left";

    private XmAdapter.ISegCallBack iSegCallBack;
    private TextView pro_segment_left;
    private TextView pro_segment_right;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.pro_xm_list);

            navBack = (LinearLayout)findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    activity.finish();
                }
            });
            navSearch = (LinearLayout)findViewById(R.id.nav_search);
            navSearch.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    intent=new Intent(activity,SearchActivity.class);
                    activity.startActivity(intent);
                }
            });
            title = (TextView)findViewById(R.id.nav_title);
            title.setText("好项目");
            listView = (XListView)findViewById(R.id.listView);
            listView.setPullRefreshEnable(true);
            listView.setPullLoadEnable(true);
            listView.setXListViewListener(this);
            listView.setBannerHeight(160);
            listView.setBannerRes(banner,urls);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    // Positions 0 and 1 are ignored. For later rows, the row's map supplies the
                    // "entityId" passed as "ID".
                    if(position==0 || position == 1){
                        //do nothing;
                    }else{
                        Map m = (Map)parent.getItemAtPosition(position);
                        intent=new Intent(activity,XmDetActivity.class);
                        intent.putExtra("ID",(String)m.get("entityId"));
                        activity.startActivity(intent);
                    }
                }
            });
            adapter = new XmAdapter(activity,data,pro_segment_tag);
            adapter.setCallBackInterface(new XmAdapter.ISegCallBack(){
                @Override
                public void onClickSegment(String tag){
                    // Switching segments discards the loaded rows and restarts from page 0 for the
                    // new type.
                    if(tag.equals("left")){
                        projectType = "HQYX";
                        // proAdd is looked up after this callback is registered. The callback runs
                        // only on a segment click, which comes after onCreate has assigned proAdd.
                        proAdd.setVisibility(View.GONE);
                        adapter.setSegTag("left");
                    }else{
                        projectType = "ZSXM";
                        proAdd.setVisibility(View.VISIBLE);
                        adapter.setSegTag("rigth");
                    }
                    data.clear();
                    adapter.notifyDataSetChanged();
                    pageNum = 0;
                    loadDataAsy();
                }
            });
            listView.setAdapter(adapter);
            proAdd = (TextView)findViewById(R.id.pro_add);
            proAdd.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    intent=new Intent(activity,XmEditActivity.class);
                    // Request code 100 matches the case in onActivityResult, which refreshes after
                    // a publish.
                    startActivityForResult(intent,100);
                }
            });

            //初始化加载数据
            loadDataAsy();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stops both indicators at once, when the response or the failure arrives.
     */
    private void onLoad(){
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
        listView.setRefreshTime(df.format(new Date()));
    }

    @Override
    public void onRefresh(){
        // Clearing before the reload lets page 0 replace the old rows instead of being appended
        // after them.
        pageNum = 0;
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
    }

    @Override
    public void onLoadMore(){
        // The page advances before the request; a failed load steps it back.
        pageNum++;
        loadDataAsy();
    }
    private void loadDataAsy(){
        RequestParams params = new RequestParams();
        params.add("pageNo",String.valueOf(pageNum));
        params.add("pageSize",String.valueOf(pageSize));
        params.add("projectType",projectType);
        HttpUtil.post("/project/getList",params,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes){
                // The indicators stop before parsing, so a parse error still ends the spinner.
                onLoad();
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only a "0" flag appends rows; any other flag leaves data and pageNum as they
                    // are.
                    if(resInfo.getSuccess().equals("0")){
                        List<Map<String,String>> ls = resInfo.getList("list");
                        data.addAll(ls);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable){
                onLoad();
                // This undoes the increment from onLoadMore, so the same page is asked for again.
                // After a failed refresh at 0 it becomes -1, and the next load-more requests page
                // 0.
                pageNum--;
                Toast.makeText(activity,R.string.net_work_error_msg,Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // XmEditActivity returns 100 after a successful publish; a plain back press gives
        // RESULT_CANCELED and is ignored.
        if(resultCode == RESULT_CANCELED) return;
        switch(requestCode){
            case 100://发布项目返回
                // Reloads from page 0 so the newly published project can appear.
                onRefresh();
            default:
                break;
        }
    }
}
