/*
 * Runs the login screen, which offers a seven-page intro pager and three ways forward: WeChat
 * authorization, entering the main screen directly, or a bottom dialog leading to account login. A
 * WeChat login starts with an SDK request on a button tap. When the activity resumes, a flag
 * triggers a background thread that exchanges the code held in the static WX_CODE for a token and
 * fetches the WeChat profile. The profile is then posted to the app's /sys/login endpoint. A
 * success code of "0" in that reply fills the Cache.userinfo fields, saves the raw reply and opens
 * MainActivity; other results show a toast.
 */
package com.milavio.cgwl.activity.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;

import java.util.Map;

import org.apache.http.Header;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Also handles the back key, which needs two presses within two seconds before the app quits.
 */
public class LoginActivity extends BaseActivity {


    /**
     * Static authorization code that initWxUser puts into the token request URL; nothing in this
     * class assigns it, so it must hold the current code before onResume starts the login.
     */
    public static String WX_CODE = "";
    /**
     * Set only when an authorization request has been sent. onResume checks it so that the login
     * chain runs on the first resume after the user returns from WeChat.
     */
    public boolean isWXLogin = false;
    private ViewPager viewPager;
    private Button btnNow;
    private Button btnFul;
    private TextView moreTv;
    private Dialog dialog;
    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All setup is wrapped in one try, so an exception at any step skips the remaining steps
        // and is only printed.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.login);
            //init
            viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(new LaunchPagerAdapter());
            btnNow = (Button) findViewById(R.id.login_btn_now);
            btnNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When WeChat is not installed, the tap does nothing at all: no request is
                    // sent and the flag stays false.
                    if (iwxapi.isWXAppInstalled()) {
                        isWXLogin = true;
                        final SendAuth.Req req = new SendAuth.Req();
                        // The scope lists the permissions requested in the authorization, and
                        // state is sent unchanged with the request.
                        req.scope = "snsapi_userinfo,snsapi_message,snsapi_friend,snsapi_contact";
                        req.state = "2015";
                        iwxapi.sendReq(req);
                    }
                }
            });

            btnFul = (Button) findViewById(R.id.login_btn_fut);
            btnFul.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Enters the main screen without logging in and finishes this screen, so back
                    // does not return here. intent and activity are fields inherited from
                    // BaseActivity.
                    intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                    activity.finish();

                }
            });

            moreTv = (TextView) findViewById(R.id.more_tv);
            moreTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDialog();
                }
            });


            //微信相关
            iwxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", true);
            iwxapi.registerApp("YOUR_WX_APP_ID");


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWXLogin) {
            // The flag is cleared before the call, so later resumes do not start a second login
            // request.
            isWXLogin = false;
            try {
                wxLogingAsy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each call builds a new dialog and keeps it in the dialog field that on_click later cancels.
     */
    private void showDialog() {
        View view = getLayoutInflater().inflate(R.layout.login_pop_dialog, null);
        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = dialog.getWindow();
        // 设置显示动画
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        // The display height is used as the y offset, which puts the window against the bottom
        // edge, and the animation style makes it slide in.
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        // 以下这两句是为了保证按钮可以水平满屏
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // 设置显示位置
        dialog.onWindowAttributesChanged(wl);
        // 设置点击外围解散
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Precondition: showDialog must already have run, because both branches cancel the dialog
     * field. Other view ids fall through and nothing happens.
     */
    public void on_click(View view) {
        switch (view.getId()) {
            case R.id.acc_login_btn:
                this.intent = new Intent(this.activity, AccLoginActivity.class);
                startActivity(this.intent);
                dialog.cancel();
                // Finishing here takes this screen off the back stack before account login opens.
                this.finish();
                break;
            case R.id.cancel_btn:

                dialog.cancel();
                break;
        }
    }

    /**
     * Shows a progress dialog first. Every path shown dismisses it: the HTTP success and failure
     * handlers do, and so does the WeChat callback's failure path.
     */
    public void wxLogingAsy() throws Exception {
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "微信登陆中，请稍后...");
        final AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Parses the raw reply body. A parsing exception, or a missing field, sends
                    // control to the catch, which shows the generic network error.
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(responseBody));
                    if (resInfo.getSuccess().equals("0")) {
                        Cache.userinfo.setUserId(resInfo.getString("userId"));
                        Cache.userinfo.setUserName(resInfo.getString("userName"));
                        Cache.userinfo.setManPhoto(resInfo.getString("manPhoto"));
                        Cache.userinfo.setNickname(resInfo.getString("nickname"));
                        Cache.userinfo.setUserTel(resInfo.getString("userTel"));
                        Cache.userinfo.setUserSex(resInfo.getString("userSex"));
                        Cache.userinfo.setMyStory(resInfo.getString("myStory"));
                        Cache.userinfo.setUserAddr(resInfo.getString("userAddr"));
                        Cache.userinfo.setUserQq(resInfo.getString("userQq"));
                        Cache.userinfo.setUserEmail(resInfo.getString("userEmail"));
                        Cache.userinfo.setPersonTagNames(resInfo.getString("personTagNames"));
                        Cache.userinfo.setOrgName(resInfo.getString("orgName"));
                        Cache.userinfo.setAreaName(resInfo.getString("areaName"));
                        Cache.userinfo.setOrgTrade(resInfo.getString("orgTrade"));
                        Cache.userinfo.setOrgDesc(resInfo.getString("orgDesc"));
                        Cache.userinfo.setOrgNetAddr(resInfo.getString("orgNetAddr"));
                        Cache.userinfo.setOrgEmail(resInfo.getString("orgEmail"));

                        // The full reply text is stored under SAVE_SETTING_USER, so later code can
                        // rebuild the user without another login.
                        LoginActivity.this.savaInitParams("SAVE_SETTING_USER", new String(responseBody));
                        intent = new Intent(LoginActivity.this.activity, MainActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.activity.finish();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
                // Runs after both the success and the catch branch, so the progress dialog is
                // always closed once a reply arrives.
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        };

        // 微信登陆
        initWxUser(new CallBack() {
            @Override
            public void onSuccess(Map userMap) {
                // Runs on the thread that initWxUser started, not on the UI thread.
                String method = "/sys/login";
                RequestParams rp = new RequestParams();
                // The WeChat unionid is sent as the server-side userId.
                rp.add("userId", (String) userMap.get("unionid"));
                rp.add("nickname", (String) userMap.get("nickname"));
                // Uses String.valueOf instead of a cast, because Jackson reads a JSON number as an
                // Integer and a String cast on it would fail.
                rp.add("sex", String.valueOf(userMap.get("sex")));
                rp.add("headimgurl", (String) userMap.get("headimgurl"));

                HttpUtil.post(method, rp, res);
            }

            @Override
            public void onFailure(final String msg) {
                // Failures arrive from the background thread, so the toast and the dismissal are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Works on a new thread because HttpUtil.get is called directly and waits for its result. Both
     * outcomes go to the callback from that thread, and the callback must switch to the UI thread
     * itself before it touches any views.
     */
    private void initWxUser(final CallBack callBack) throws Exception {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Step one of the exchange: sends the app id, the secret and WX_CODE, asking
                    // for an access token and an openid.
                    String weixieTokenUrl = ReadProperties.getPropertyByStr("wx.api.url") + "/sns/oauth2/access_token?appid=YOUR_WX_APP_ID&secret=YOUR_WX_APP_SECRET&code=" + WX_CODE + "&grant_type=authorization_code";
                    String tonkenRes = HttpUtil.get(weixieTokenUrl);
                    // A null body means the request failed. The chain stops here with a message
                    // and skips the profile request.
                    if (tonkenRes == null) {
                        callBack.onFailure("获取access_token错误");
                    } else {
                        Map tokenMap = objectMapper.readValue(tonkenRes, Map.class);
                        // Step two uses the access_token and openid from the step-one JSON. A key
                        // missing from that map becomes the text "null" in the URL.
                        String userUrl = ReadProperties.getPropertyByStr("wx.api.url") + "/sns/userinfo?access_token=" + tokenMap.get("access_token") + "&openid=" + tokenMap.get("openid");
                        String wxUserRes = HttpUtil.get(userUrl);
                        if (wxUserRes == null) {
                            callBack.onFailure("获取微信用户错误");
                        } else {
                            Map userMap = objectMapper.readValue(wxUserRes, Map.class);
                            // The whole profile map is handed on. wxLogingAsy reads unionid,
                            // nickname, sex and headimgurl from it.
                            callBack.onSuccess(userMap);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception in either step, such as malformed JSON, gives the generic
                    // network error message.
                    callBack.onFailure(getString(R.string.net_work_error_msg));
                }

            }
        }).start();
    }

    /**
     * Receives the result of the background profile fetch. Both methods are called on that worker
     * thread.
     */
    public interface CallBack {
        public void onSuccess(Map userMap);

        public void onFailure(String msg);
    }

    /**
     * Shows the intro banners, and the pager creates and removes their views as the user swipes.
     */
    public class LaunchPagerAdapter extends PagerAdapter {
        LayoutInflater inflater = getLayoutInflater();

        @Override
        public int getCount() {
            // Fixed at seven pages, which matches the position branches 0 to 6 in instantiateItem.
            return 7;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated view itself as the page key, so an identity
            // check is enough here.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without a parent and added to the container below. Without that
            // addView the page would stay blank.
            View banner = inflater.inflate(R.layout.login_banner, null);

            ImageView iv = (ImageView) banner.findViewById(R.id.banner_iv);
            TextView title = (TextView) banner.findViewById(R.id.banner_title);
            TextView desc = (TextView) banner.findViewById(R.id.banner_desc);

            // Each position sets its own image, title and HTML description. Any position outside 0
            // to 6 would show the layout's default contents.
            if (position == 0) {
                iv.setBackgroundResource(R.mipmap.login_banner_1);

                title.setText("创革未来");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;创革未来是千千万万有梦想、懂战略、有机会，能够创革未来的企业领袖聚合体！</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;互联网+时代，创革未来一切从“势”开始！为“企业故事”而生！为“商业生态圈”而生！</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;我们诚挚邀请无限可能的你......"));
            }
            if (position == 1) {
                iv.setBackgroundResource(R.mipmap.login_banner_2);
                title.setText("创革商学院");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;这里是创造、变革商业模式的权威学院，我们因奇迹而生，因未来而来！</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp; 让我们一起走进创革商学院，学习、分享、交流！</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;创革商学院的核心为:<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;课程预告\\学习践行\\分享交流\\领袖言论"));
            }
            if (position == 2) {
                iv.setBackgroundResource(R.mipmap.login_banner_3);
                title.setText("华企好项目");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;专注领袖财富对话，实现产融资本对接！</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;搭建领袖财富对话平台，实现大中华、好企业、好项目，产融资本对接!</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;华企好项目的核心为:<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;项目发布\\项目对接\\项目路演"));
            }
            if (position == 3) {
                iv.setBackgroundResource(R.mipmap.login_banner_4);
                title.setText("主题动态");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;互联网+创革大事件</p>" +
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;专注商业模式，创革未来资本</p>"
                        + "<br>  <p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;主题动态的核心为:<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;创革大事件\\资本对接\\商业动态\\领袖故事"));
            }
            if (position == 4) {
                iv.setBackgroundResource(R.mipmap.login_banner_5);
                title.setText("BOSS商务");
                desc.setText(Html.fromHtml(
                        "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;互联网+领袖掌上生活<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp; 为您提供一站式的互联网服务接入，全面覆盖您的领袖生活!" +
                                "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;领袖私人定制APP<br>"
                                + "&nbsp;&nbsp;&nbsp;&nbsp;领袖商务生活APP<br>"
                                + "&nbsp;&nbsp;&nbsp;&nbsp;领袖商业轨迹APP"));
            }
            if (position == 5) {
                iv.setBackgroundResource(R.mipmap.login_banner_6);
                title.setText("名片SHOW");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;互联网+名片秀，让名片飞起来！<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;我们的故事才刚刚开始<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;名片SHOW的核心为:<br>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;我的名片\\链接密码\\我的故事\\影响指数\\商业关系"));
            }
            if (position == 6) {
                iv.setBackgroundResource(R.mipmap.login_banner_7);
                title.setText("未来私董会");
                desc.setText(Html.fromHtml("<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;中国第一未来商业生态圈层私董会，我们聚核未来，充分幻想！" + "<p style='line-height:0.2'>"
                        + "<p style='line-height:0.2'>&nbsp;&nbsp;&nbsp;&nbsp;专注服务于价值观同频、正能量持久、大未来追寻的政、商、学等各界领袖！" + "<p style='line-height:0.2'>"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;在这里我们同创、同享、同生平台，我们一起相融相生、生生不息！"));
            }


            ((ViewPager) container).addView(banner);

            // The returned view is the key the pager later passes to isViewFromObject and
            // destroyItem.
            return banner;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeat events from a held key, so one long press is not
        // counted as two.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // mExitTime starts at 0, so the first press always shows the hint. For example, a
            // press at t and another at t+1500 ms gives 1500 ≤ 2000, so the app quits. A second
            // press at t+2500 only shows the hint again and resets the timer.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                mExitTime = System.currentTimeMillis();
            } else {
                quit();
            }
            // Consumes the back key in both branches, so the default finish never runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint.
     */
    private long mExitTime;

}
