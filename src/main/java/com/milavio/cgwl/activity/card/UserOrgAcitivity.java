/*
 * Shows the signed-in user's organization profile from Cache.userinfo and lets each field be
 * changed. Name, description, web address and email open UserOrgEditActivity with an edit tag and
 * a request code from 100 to 103. When that screen returns with any result other than cancelled,
 * onActivityResult re-reads that one field from the cache, which the edit screen has updated.
 * Trade and area are picked here in wheel dialogs anchored to the bottom of the screen. Their OK
 * buttons put the choice in editString and call saveDataAsy, which posts it and, on a success code
 * of "0", stores the server's value in the cache and in the label.
 */
package com.milavio.cgwl.activity.card;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.StringUtils;
import com.milavio.cgwl.views.wheel.OnWheelChangedListener;
import com.milavio.cgwl.views.wheel.WheelView;
import com.milavio.cgwl.views.wheel.adapter.ArrayWheelAdapter;

import org.apache.http.Header;

/**
 * 机构信息
 */
public class UserOrgAcitivity extends BaseActivity {

    // HeadView
    private LinearLayout navBack;
    private TextView title;// 标题
    private ImageView lookOrgIv; //查看机构
    private ImageView applyOrgIv; //申请机构

    // UserInfoView 控件
    private TextView orgTrade;//所属行业
    private TextView orgName;//组织名称
    private TextView orgDistrict;//所在地区
    private TextView orgDesc;//机构概述
    private TextView orgNet;//企业网址
    private TextView orgEmail;//电子邮箱

    // Dialog
    private Dialog tradeDialog;
    private Dialog districtDialog;

    // 区域
    private WheelView mViewProvince;
    private WheelView mViewCity;
    private WheelView mViewDistrict;

    // 行业
    private WheelView tradeWheel;
    /**
     * Trade choices in wheel order; on_click maps the wheel's current index back into this array,
     * so index 0 saves 机构组织 and index 12 saves 其它. Reordering the array changes what a given wheel
     * position saves.
     */
    protected String[] mtradeDatas = {"机构组织", "信息产业", "专业服务", "机械机电", "服装纺织", "农林牧渔", "医药卫生",
            "建筑建材", "冶金产矿", "石油化工", "水利水电", "交通运输", "其它"};

    // 其他
    private String editTag = "";
    /**
     * Value handed from on_click to saveDataAsy, which reads it when it builds the request, so it
     * must be set before each save call.
     */
    private String editString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup runs inside one try, so if Cache.userinfo or a view lookup throws, the fields
        // after that point stay unset and only a stack trace is printed.
        try {
            setContentView(R.layout.card_my_org);
            // 标题区域
            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("我的组织");
            orgName = (TextView) findViewById(R.id.org_name);
            // Labels start from the cached user info and are refreshed later only by
            // onActivityResult or by a successful saveDataAsy.
            orgName.setText(Cache.userinfo.getOrgName());
            orgTrade = (TextView) findViewById(R.id.org_trade);
            orgTrade.setText(Cache.userinfo.getOrgTrade());
            orgDistrict = (TextView) findViewById(R.id.org_district);
            orgDistrict.setText(Cache.userinfo.getAreaName());
            orgDesc = (TextView) findViewById(R.id.org_desc);
            orgDesc.setText(Cache.userinfo.getOrgDesc());
            orgNet = (TextView) findViewById(R.id.org_net);
            orgNet.setText(Cache.userinfo.getOrgNetAddr());
            orgEmail = (TextView) findViewById(R.id.org_email);
            orgEmail.setText(Cache.userinfo.getOrgEmail());

            lookOrgIv = (ImageView) findViewById(R.id.look_org_Iv);
            applyOrgIv = (ImageView) findViewById(R.id.apply_org_Iv);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row click handler: four text fields go to the edit screen, while trade and area open a wheel
     * dialog here. Each request code pairs with one edit tag (100 name, 101 description, 102 web
     * address, 103 email). UserOrgEditActivity sends the same numbers back as result codes, and
     * onActivityResult matches them, so all three places must change together.
     */
    public void itemOnclick(View view) throws Exception {
        switch (view.getId()) {
            case R.id.org_name_tr:
                // intent is a shared field that each branch overwrites, not a local variable.
                intent = new Intent(activity, UserOrgEditActivity.class);
                intent.putExtra("editTag", "ORG_NAME");
                startActivityForResult(intent,100);
                break;
            case R.id.org_trade_tr:
                showTradeDialog();
                break;
            case R.id.org_district_tr:
                showDistrictDialog();
                break;
            case R.id.org_desc_tr:
                intent = new Intent(activity, UserOrgEditActivity.class);
                intent.putExtra("editTag", "ORG_DESC");
                startActivityForResult(intent,101);
                break;
            case R.id.org_net_tr:
                intent = new Intent(activity, UserOrgEditActivity.class);
                intent.putExtra("editTag", "ORG_NET");
                startActivityForResult(intent,102);
                break;
            case R.id.org_email_tr:
                intent = new Intent(activity, UserOrgEditActivity.class);
                intent.putExtra("editTag", "ORG_EMAIL");
                startActivityForResult(intent,103);
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 按钮点击事件
     *
     * @param view
     */
    public void on_click(View view) {
        switch (view.getId()) {
            case R.id.district_cancel_btn: // 区域取消
                districtDialog.dismiss();
                break;
            case R.id.district_ok_btn: // 区域确定
                // Joins the three wheel selections with single spaces, so province P, city C and
                // district D give "P C D". The names are the ones kept current by updateCities,
                // updateAreas and the district listener, so they match what the wheels show.
                editString = mCurrentProviceName + " " + mCurrentCityName + " " + mCurrentDistrictName;
                districtDialog.dismiss();
                // The dialog is closed before the request is sent, so a failed save leaves no
                // dialog open, only a toast.
                saveDataAsy("AREA_NAME");
                break;
            case R.id.sex_cancel_btn:
                tradeDialog.dismiss();
                break;
            case R.id.sex_ok_btn:
                // Reads the wheel's current index into mtradeDatas; for example, index 3 gives
                // 机械机电.
                editString = mtradeDatas[tradeWheel.getCurrentItem()];
                tradeDialog.dismiss();
                saveDataAsy("TRADE");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED counts. The back button finishes without setting a
        // result and so changes nothing, while codes 100 to 103 from a save refresh one label. The
        // refresh reads Cache.userinfo, not the returned Intent, which carries no extras.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 100:
                    orgName.setText(Cache.userinfo.getOrgName());
                    break;
                case 101:
                    orgDesc.setText(Cache.userinfo.getOrgDesc());
                    break;
                case 102:
                    orgNet.setText(Cache.userinfo.getOrgNetAddr());
                    break;
                case 103:
                    orgEmail.setText(Cache.userinfo.getOrgEmail());
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * 选择行业
     */
    private void showTradeDialog() {
        // Builds a new wheel and dialog on every call and replaces tradeWheel and tradeDialog, so
        // on_click always works with the dialog shown last.
        View view = getLayoutInflater().inflate(R.layout.sex_wheel_dialog, null);
        tradeWheel = (WheelView) view.findViewById(R.id.sex_wheel);
        tradeWheel.setViewAdapter(new ArrayWheelAdapter<String>(activity, mtradeDatas));
        // Seven of the thirteen trades are visible at once.
        tradeWheel.setVisibleItems(7);// 设置显示行数
        tradeDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        tradeDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 设置window属性
        Window window = tradeDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);// 添加动画
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // A y offset of the full display height pushes the window to the bottom edge.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();// 设置在底部
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        tradeDialog.onWindowAttributesChanged(wl);
        tradeDialog.setCanceledOnTouchOutside(true);
        tradeDialog.show();
    }

    /**
     * 设置区域数据
     */
    private void showDistrictDialog() {
        // 设置界面
        View view = getLayoutInflater().inflate(R.layout.district_wheel_dialog, null);
        mViewProvince = (WheelView) view.findViewById(R.id.id_province);
        mViewCity = (WheelView) view.findViewById(R.id.id_city);
        mViewDistrict = (WheelView) view.findViewById(R.id.id_district);// 区域
        // A province change rebuilds the city wheel, which in turn rebuilds the district wheel; a
        // city change rebuilds only the districts. This chain keeps the three current names
        // matched to what is shown.
        mViewProvince.addChangingListener(new OnWheelChangedListener() {// 添加事件
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateCities();
            }
        });
        mViewCity.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateAreas();
            }
        });
        mViewDistrict.addChangingListener(new OnWheelChangedListener() {// 添加change事件
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // newValue indexes the current city's district list, the same list updateAreas
                // gave this wheel, so it is in range. The zip code is then looked up by district
                // name.
                mCurrentDistrictName = mDistrictDatasMap.get(mCurrentCityName)[newValue];
                mCurrentZipCode = mZipcodeDatasMap.get(mCurrentDistrictName);
            }
        });
        // Province data must be loaded before the adapter is built from mProvinceDatas and before
        // updateCities reads it.
        initProvinceDatas();// 初始化数据
        mViewProvince.setViewAdapter(new ArrayWheelAdapter<String>(activity, mProvinceDatas));
        mViewProvince.setVisibleItems(7);// 设置显示行数
        mViewCity.setVisibleItems(7);
        mViewDistrict.setVisibleItems(7);
        // Sets the starting city and district for the province at index 0. updateCities already
        // calls updateAreas, so the next line repeats that step.
        updateCities();
        updateAreas();
        districtDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        districtDialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 设置window属性
        Window window = districtDialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);// 添加动画
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();// 设置在底部
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        districtDialog.onWindowAttributesChanged(wl);
        districtDialog.setCanceledOnTouchOutside(true);
        districtDialog.show();
    }


    /**
     * Updates the district wheel
     */
    private void updateAreas() {
        // Takes the selected city from the current province's city list, then gives the district
        // wheel that city's districts. A city with no entry gets a single empty name, so areas[0]
        // exists and the wheel shows one blank row.
        int pCurrent = mViewCity.getCurrentItem();
        mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
        String[] areas = mDistrictDatasMap.get(mCurrentCityName);
        if (areas == null) {
            areas = new String[]{""};
        }
        mViewDistrict.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
        // The wheel fires no change when it already stands at 0, so the first district is taken here.
        mCurrentDistrictName = areas[0];
        mViewDistrict.setCurrentItem(0);
    }

    /**
     * Updates the city wheel
     */
    private void updateCities() {
        // Reads the selected province and fills the city wheel from its list, or with one empty
        // entry when there is none. It then resets the wheel to 0 and calls updateAreas, which
        // reads city index 0.
        int pCurrent = mViewProvince.getCurrentItem();
        mCurrentProviceName = mProvinceDatas[pCurrent];
        String[] cities = mCitisDatasMap.get(mCurrentProviceName);
        if (cities == null) {
            cities = new String[]{""};
        }
        mViewCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
        // Must run before updateAreas so the city index read there is valid for the new list.
        mViewCity.setCurrentItem(0);
        updateAreas();
    }

    // 保存数据
    private void saveDataAsy(final String editTag) {
        // Without a network only a toast is shown: no request is made and the label keeps its old
        // value.
        boolean connect = NetWorkTools.isNetAvailable(activity);
        if (connect == false)
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        else {
            String url = "/sys/userUpdate";
            RequestParams params = new RequestParams();
            // Each request carries the user id plus one changed field chosen by editTag; any other
            // tag sends only the user id.
            params.add("userId", Cache.userinfo.getUserId());
            if (editTag.equals("TRADE"))
                params.add("orgTrade", editString);
            else if (editTag.equals("AREA_NAME"))
                params.add("areaName", editString);

            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {// 异步回调
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(new String(responseBody));
                        // A success field of "0" means the update was accepted, and any other
                        // value shows the server's message. The cache and label take the value the
                        // server returns in data, not editString.
                        if (resInfo.getSuccess().equals("0")) {
                            if (editTag.equals("TRADE")) {
                                Cache.userinfo.setOrgTrade(StringUtils.toString(resInfo.getData().get("orgTrade")));
                                orgTrade.setText(Cache.userinfo.getOrgTrade());
                            } else if (editTag.equals("AREA_NAME")) {
                                Cache.userinfo.setAreaName(StringUtils.toString(resInfo.getData().get("areaName")));
                                orgDistrict.setText(Cache.userinfo.getAreaName());
                            }
                        } else
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A parse error or a missing field shows the same toast as a network
                        // failure.
                        Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
