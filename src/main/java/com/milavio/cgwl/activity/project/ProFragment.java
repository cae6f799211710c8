/*
 * Builds the project home screen: a search button plus nine category tiles, each of which opens a
 * list screen. After inflating the layout, onCreateView attaches one shared click listener to
 * every tile. It then requests per-category counts from "/dynamic/getAllCount" and writes each
 * count into its tile's third child view. The hosting MainActivity is captured in onCreate and
 * serves both as the Intent context and as the launcher. The listener is a field initializer, so
 * it already exists when onCreateView attaches it.
 */
package com.milavio.cgwl.activity.project;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;

import org.apache.http.Header;

public class ProFragment extends Fragment {
    /**
     * Set in onCreate, which runs before onCreateView, so the click handlers created there can use
     * it. The cast throws if the host is not a MainActivity.
     */
    private MainActivity activity;
    private View view;

    private LinearLayout navSearch;

    /**
     * The zsdz, srdz and pptg tiles all open DztgListActivity, told apart only by the TYPE extra.
     */
    private LinearLayout zsdz;
    private LinearLayout hcp;// 好产品
    private LinearLayout hqd;// 好渠道
    private LinearLayout srdz;
    private LinearLayout hxm;// 好项目
    private LinearLayout hzj;// 好资金
    private LinearLayout pptg;
    private LinearLayout hlx;// 好领袖
    private LinearLayout hpt;// 好平台

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity)getActivity();
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means the layout's root layout params are not resolved
        // against the container.
        view =  inflater.inflate(R.layout.pro_home, null);


        // header
        navSearch = (LinearLayout) view.findViewById(R.id.nav_search);
        navSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(activity,SearchActivity.class);
                activity.startActivity(intent);
            }
        });

        zsdz = (LinearLayout) view.findViewById(R.id.pro_type_zsdz);
        hcp = (LinearLayout) view.findViewById(R.id.pro_type_hcp);
        hqd = (LinearLayout) view.findViewById(R.id.pro_type_hqd);
        srdz = (LinearLayout) view.findViewById(R.id.pro_type_srdz);
        hxm = (LinearLayout) view.findViewById(R.id.pro_type_hxm);
        hzj = (LinearLayout) view.findViewById(R.id.pro_type_hzj);
        pptg = (LinearLayout) view.findViewById(R.id.pro_type_pptg);
        hlx = (LinearLayout) view.findViewById(R.id.pro_type_hlx);
        hpt = (LinearLayout) view.findViewById(R.id.pro_type_hpt);

        // One listener serves all nine tiles and branches on the clicked view's id.
        zsdz.setOnClickListener(proTypeOnclick);
        hcp.setOnClickListener(proTypeOnclick);
        hqd.setOnClickListener(proTypeOnclick);
        srdz.setOnClickListener(proTypeOnclick);
        hxm.setOnClickListener(proTypeOnclick);
        hzj.setOnClickListener(proTypeOnclick);
        pptg.setOnClickListener(proTypeOnclick);
        hlx.setOnClickListener(proTypeOnclick);
        hpt.setOnClickListener(proTypeOnclick);

        // run() is called directly rather than start(), so loadDataAsy executes on the current
        // thread before the view is returned. The network call itself is handed to the
        // asynchronous HTTP handler.
        new Thread(){
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();

        return view;
    }

    private void loadDataAsy(){
        RequestParams params = new RequestParams();

        // No parameters are sent; a single response carries the counts for every tile.
        HttpUtil.post("/dynamic/getAllCount", params, new AsyncHttpResponseHandler() {

            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ResponseObject resInfo = null;
                try{
                    resInfo = ProtocolHelper.parserRes(new String(responseBody));
                    // Each tile's child at index 2 must be a TextView. The response keys, in tile
                    // order, are zsdz, product, channel, srdz, project, fund, pptg, leader and
                    // platform. A missing child or a wrong view type throws and is caught, which
                    // leaves the later tiles unset.
                    if (resInfo.getSuccess().equals("0")) {
                        ((TextView) zsdz.getChildAt(2)).setText(resInfo.getString("zsdz"));
                        ((TextView) hcp.getChildAt(2)).setText(resInfo.getString("product"));
                        ((TextView) hqd.getChildAt(2)).setText(resInfo.getString("channel"));
                        ((TextView) srdz.getChildAt(2)).setText(resInfo.getString("srdz"));
                        ((TextView) hxm.getChildAt(2)).setText(resInfo.getString("project"));
                        ((TextView) hzj.getChildAt(2)).setText(resInfo.getString("fund"));
                        ((TextView) pptg.getChildAt(2)).setText(resInfo.getString("pptg"));
                        ((TextView) hlx.getChildAt(2)).setText(resInfo.getString("leader"));
                        ((TextView) hpt.getChildAt(2)).setText(resInfo.getString("platform"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            // A failed request leaves the tile counts as laid out and shows no message.
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {

            }
        });
    }


    /**
     * Example: tapping pro_type_srdz starts DztgListActivity with TYPE set to SRDZ, while
     * pro_type_hlx starts LxListActivity with no extras.
     */
    private View.OnClickListener proTypeOnclick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            // Ids not listed here match no case, so the click does nothing.
            switch (v.getId()){
                case R.id.pro_type_zsdz:
                    Intent intent_zsdz= new Intent(activity,DztgListActivity.class);
                    intent_zsdz.putExtra("TYPE","ZSDZ");
                    activity.startActivity(intent_zsdz);
                    break;
                case R.id.pro_type_hcp:
                    Intent intent_hcp= new Intent(activity,CpListActivity.class);
                    activity.startActivity(intent_hcp);
                    break;
                case R.id.pro_type_hqd:
                    Intent intent_hqd= new Intent(activity,QdListActivity.class);
                    activity.startActivity(intent_hqd);
                    break;
                case R.id.pro_type_srdz:
                    Intent intent_srdz= new Intent(activity,DztgListActivity.class);
                    intent_srdz.putExtra("TYPE","SRDZ");
                    activity.startActivity(intent_srdz);
                    break;
                case R.id.pro_type_hxm:
                    Intent intent_hxm= new Intent(activity,XmListActivity.class);
                    activity.startActivity(intent_hxm);
                    break;
                case R.id.pro_type_hzj:
                    Intent intent_hzj= new Intent(activity,ZjListActivity.class);
                    activity.startActivity(intent_hzj);
                    break;

                case R.id.pro_type_pptg:
                    Intent intent_pptg= new Intent(activity,DztgListActivity.class);
                    intent_pptg.putExtra("TYPE","PPTG");
                    activity.startActivity(intent_pptg);
                    break;

                case R.id.pro_type_hlx:
                    Intent intent_hlx= new Intent(activity,LxListActivity.class);
                    activity.startActivity(intent_hlx);
                    break;
                case R.id.pro_type_hpt:
                    Intent intent_hpt= new Intent(activity,PtListActivity.class);
                    activity.startActivity(intent_hpt);
                    break;
            }
        }
    };

}
