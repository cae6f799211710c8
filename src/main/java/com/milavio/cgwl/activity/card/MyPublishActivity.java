/*
 * Lists the current user's published entries page by page from /myData/getDynaList, filtered by a
 * type chosen in a drop-down under the title. A row's delete text removes an entry through
 * /myData/deleteDyna. pageNum, type and data are shared state: a type change or a pull refresh
 * clears data and sets pageNum to 0, load-more increments pageNum, and each successful response
 * appends its rows to data, which the adapter reads directly. A successful delete calls onRefresh,
 * which reloads from the first page with the current type.
 */
package com.milavio.cgwl.activity.card;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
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

public class MyPublishActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listView;

    private PopupWindow popupWindow;
    private TableLayout menuView;
    private View view;
    private TextView proAdd;

    private ImageView navTitleFlag;
    private LinearLayout navBack,navTitle;

    /**
     * Empty until a menu item is picked, so the first load sends an empty dynaType.
     */
    private String type = "";
    /**
     * Zero-based page index sent as pageNo; only onCardItemClick and onRefresh set it back to 0.
     */
    private int pageNum = 0;
    /**
     * Read once per instance; Integer.valueOf throws NumberFormatException if list.pagesize is
     * missing or not numeric, which fails construction of the activity.
     */
    protected int pageSize = Integer.valueOf(ReadProperties.getPropertyByStr("list.pagesize"));

    /**
     * The adapter holds this same list, so clearing or appending here changes the rows once
     * notifyDataSetChanged runs.
     */
    private ArrayList data = new ArrayList();
    private MyPublishAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_publish);

        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        navTitleFlag = (ImageView) findViewById(R.id.nav_title_flag);
        navTitle = (LinearLayout) findViewById(R.id.nav_title);
        navTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //更换图片
                navTitleFlag.setBackgroundResource(R.mipmap.card_pub_arrow_up);
                showPopupWindow(v);
            }
        });

        listView = (XListView) findViewById(R.id.listView);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            //item点击事件
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Captured as final so the delete click sends this row's entityId.
                final Map map = (Map) adapterView.getItemAtPosition(i);
                TextView pubDelTv = (TextView) view.findViewById(R.id.pub_del_tv);
                // The delete listener is attached when the row is clicked, replacing any earlier
                // listener on that view.
                pubDelTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String entityId = (String) map.get("entityId");
                        deleteDynaAsy(entityId);
                    }
                });
            }
        });
        adapter = new MyPublishAdapter(activity,data);

        listView.setAdapter(adapter);

        new Thread(){
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();

    }

    /**
     * 弹出pop
     * @param parent
     */
    private void showPopupWindow(View parent) {
        // The popup and its view are created once and reused; later calls only reapply the
        // settings and show it again.
        if (popupWindow == null) {
            // 获取自定义布局card_publish_menu的视图
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.card_publish_menu, null);
            popupWindow = new PopupWindow(view,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        // Focusable plus outside-touchable lets a touch outside dismiss it, which fires the
        // dismiss listener and turns the arrow back down.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                navTitleFlag.setBackgroundResource(R.mipmap.card_pub_arrow_down);
            }
        });

        // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        popupWindow.showAsDropDown(parent, 0, 0);
    }

    /**
     * pop事件
     * @param view
     * @throws Exception
     */
    public void onCardItemClick(View view) throws Exception{
        switch (view.getId()){
            //项目
            case R.id.card_puhlis_xm :
                type = "project";
                break;
            //资金
            case R.id.card_puhlis_zj :
                type = "fund";
                break;
            //资讯
            case R.id.card_puhlis_zx :
                type = "info";
                break;
            //平台
            case R.id.card_puhlis_pt :
                type = "platform";
                break;
            //产品
            case R.id.card_puhlis_cp :
                type = "product";
                break;
            //渠道
            case  R.id.card_puhlis_qd :
                type = "channel";
                break;
        }

        // The list is emptied at once, before the request, so rows of the old type never show next
        // to the new results.
        data.clear();
        adapter.notifyDataSetChanged();

        pageNum = 0;

        // The arrow is reset here and again by the dismiss listener that dismiss() fires.
        if(popupWindow != null){
            navTitleFlag.setBackgroundResource(R.mipmap.card_pub_arrow_down);
            popupWindow.dismiss();
        }
        loadDataAsy();
    }

    /**
     * Stops both the refresh and the load-more indicators and stamps the current time as HH:mm:ss,
     * e.g. 14:05:09.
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
        data.clear();
        adapter.notifyDataSetChanged();
        loadDataAsy();
        onLoad();
    }

    @Override
    public void onLoadMore() {
        // Example: after pages 0 and 1 are loaded, pageNum becomes 2 and pageNo=2 is requested.
        pageNum++;
        loadDataAsy();
        onLoad();
    }

    private void loadDataAsy(){
        // pageNo and pageSize select the page, userId comes from Cache.userinfo, and dynaType is
        // the current type, which may be empty.
        RequestParams params = new RequestParams();
        params.add("pageNo",String.valueOf(pageNum));
        params.add("pageSize",String.valueOf(pageSize));
        params.add("userId",Cache.userinfo.getUserId());
        params.add("dynaType",type);
        HttpUtil.post("/myData/getDynaList",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    // The body is decoded with the platform default charset before it is parsed.
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));

                    // A success value of "0" is the only case that appends rows; other values,
                    // parse errors and HTTP failures leave the list unchanged (a failure takes its page back).
                    if(resInfo.getSuccess().equals("0")){
                        List<Map<String,String>> ls = resInfo.getList("list");
                        // Rows are appended, so pages build up in the order their responses
                        // arrive.
                        data.addAll(ls);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                pageNum--;
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends only the entityId. A success value of "0" reloads through onRefresh, other values
     * leave the list as it is, and a network failure only shows a toast.
     */
    private void deleteDynaAsy(String entityId){
        RequestParams params = new RequestParams();
        params.add("entityId",entityId);
        HttpUtil.post("/myData/deleteDyna",params,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    if(resInfo.getSuccess().equals("0")){
                        // onRefresh clears data first, so the deleted row disappears before the
                        // reload returns.
                        onRefresh();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }
}
