/*
 * Shows one course in detail, fetched by the entityId passed in as ID, and lets the user sign up
 * or cancel, call the contact or share the course. onCreate first puts up a minimal layout, then
 * requests /course/getDetail. On success the reply map is stored in data, intiView swaps in the
 * full layout and binds every field, and initShareImg picks a share picture. The sign-up button,
 * call row and share action all read data later, so they exist only after a successful load.
 * signUpOrCancle flips attendFlag in data and the button label when the server reports success.
 */
package com.milavio.cgwl.activity.college;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.BaseActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.utils.StringUtils;
import com.milavio.cgwl.views.ColField;
import com.milavio.cgwl.views.PhotoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

//活动详情
public class EventDetActivity extends BaseActivity {
    private LinearLayout navBack;
    private LinearLayout navShare;
    private TextView title;

    /**
     * entityId from the intent extra ID, used for the detail request, for sign-up and in the
     * shared page link.
     */
    private String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventId = getIntent().getStringExtra("ID");
        // Minimal layout with only back and title, so the user can leave before the detail
        // arrives.
        setContentView(R.layout.view_back);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("活动详情");

        new Thread() {
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();
    }

    /**
     * Replaces the whole content view, which is why navBack and title are looked up and wired
     * again on the new layout. An exception thrown here is caught in loadDataAsy, which then shows
     * the network error message.
     */
    private void intiView() throws Exception {
        setContentView(R.layout.col_event_details);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("活动详情");
        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                navShare();
            }
        });
        //content
        ImageView userHead = (ImageView) findViewById(R.id.user_head);
        TextView userName = (TextView) findViewById(R.id.user_name);
        TextView userRole = (TextView) findViewById(R.id.user_role);
        TextView colTitle = (TextView) findViewById(R.id.col_title);
        TextView event = (TextView) findViewById(R.id.col_event);
        TextView time = (TextView) findViewById(R.id.col_time);
        TextView address = (TextView) findViewById(R.id.col_address);
        LinearLayout tags = (LinearLayout) findViewById(R.id.col_tags);
        TextView cost = (TextView) findViewById(R.id.col_cost);
        TextView obj = (TextView) findViewById(R.id.col_obj);
        TextView conName = (TextView) findViewById(R.id.contact_name);
        TextView conPhone = (TextView) findViewById(R.id.contact_phone);
        LinearLayout phoneBg= (LinearLayout) findViewById(R.id.phone_bg);

        ColField ptjj = (ColField) findViewById(R.id.col_ppjj);
        ColField sjal = (ColField) findViewById(R.id.col_sjal);
        ColField tbcy = (ColField) findViewById(R.id.col_tbcy);
        ColField lcdg = (ColField) findViewById(R.id.col_lcdg);

        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);
        courseFlag = (TextView)findViewById(R.id.course_flag);
        // attendFlag "1" shows the blue sign-up label, and any other value shows the green cancel
        // label.
        final String attendFlag = (String) data.get("attendFlag");
        if(attendFlag.equals("1")){
            courseFlag.setText("报名该课程");
            courseFlag.setBackgroundColor(Color.parseColor("#028BE6"));
        }else{
            courseFlag.setText("取消报名");
            courseFlag.setBackgroundColor(Color.parseColor("#7ED321"));
        }
        courseFlag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read from data at tap time rather than from the final local above,
                // so it reflects any toggle made since the view was built.
                signUpOrCancle((String) data.get("attendFlag"));
            }
        });

        ImageLoader imageLoader = ImageLoader.getInstance();
        String headUrl = StringUtils.toString(data.get("manPhoto"));
        if(!headUrl.contains("http://wx.")){
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }
        imageLoader.displayImage(headUrl, userHead);

        userName.setText((String) data.get("publishMan"));
        userRole.setText(StringUtils.toString(data.get("orgName")) + StringUtils.toString(data.get("roleName")));
        colTitle.setText((String) data.get("courseTitle"));
        conName.setText("活动联系人: " + (String) data.get("courseMan"));

        conPhone.setText("电话: " + (String) data.get("courseManTel"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = (String) data.get("courseManTel");
                // Dashes are stripped before dialling, so "010-1234" becomes tel:0101234.
                // ACTION_CALL dials straight away and needs the call-phone permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number.replace("-", "")));
                startActivity(intent);
            }
        });

        event.setText("事件: " + (String) data.get("courseEvent"));
        time.setText("时间: " + (String) data.get("courseTime"));
        address.setText((String) data.get("courseAddr"));

        initTags(tags, (String) data.get("courseTagNames"));

        cost.setText("费用: " + (String) data.get("courseFee"));
        obj.setText("对象: " + (String) data.get("courseTarget"));

        // Each ColField gets a heading and its text: introduction, cases, special invitees and
        // flow.
        ptjj.setLaber("平台简介");
        sjal.setContent((String) data.get("courseCases"));
        sjal.setLaber("事件案例");
        ptjj.setContent((String) data.get("courseIntroduce"));
        tbcy.setLaber("特别诚邀");
        tbcy.setContent((String) data.get("courseSpecInvite"));
        lcdg.setLaber("流程大纲");
        lcdg.setContent((String) data.get("courseFlow"));

        photoView.setUrls((ArrayList)data.get("attendList"), 6, true);
    }

    /**
     * Rebuilds the tag row from a semicolon-separated string, one styled TextView per name, with a
     * 16 px gap on the right of each. The loop stops at the first empty piece. Example: "A;B"
     * gives two tags, while ";A" gives none.
     */
    private void initTags(LinearLayout tags, String tagNames){
        tags.removeAllViews();
        for(String temp:tagNames.split(";")) {
            if (temp == null | temp.equals("")) break;
            TextView tv = new TextView(activity);
            tv.setBackgroundResource(R.drawable.col_event_tag_shape);
            // setPadding takes pixels, so the spacing does not scale with screen density.
            tv.setPadding(16, 4, 16, 4);
            tv.setTextColor(Color.parseColor("#044484"));
            tv.setText(temp);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 16, 0);
            tags.addView(tv, params);
        }
    }
    /**
     * Detail map from the last successful load. It is null until then, and attendFlag in it is
     * changed locally after each sign-up toggle.
     */
    private Map data;
    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        params.add("entityId", eventId);
        HttpUtil.post("/course/getDetail", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // data is set before intiView and initShareImg run, because both of them read
                    // it.
                    if (resInfo.getSuccess().equals("0")) {
                        data = resInfo.getData();
                        intiView();
                        initShareImg();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while parsing or binding shows the same network message as a
                    // failed request.
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            }

            // Failures leave the placeholder layout in place with the network message.
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sign-up button, kept as a field so the request callback can relabel it.
     */
    private TextView courseFlag;
    /**
     * The request carries no flag. attendFlag is the current state, kept in data, and only decides
     * the label after success: "0" switches to sign-up, anything else to cancel.
     */
    private void signUpOrCancle(final String attendFlag){
        RequestParams params = new RequestParams();
        params.add("entityId", eventId);
        params.add("userId", Cache.userinfo.getUserId());
        HttpUtil.post("/course/signUpOrCancle", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    if (resInfo.getSuccess().equals("0")) {
                        // Example: with attendFlag "1", a successful reply stores "0" and shows
                        // the cancel label, which is what intiView would also show for "0".
                        data.put("attendFlag", attendFlag.equals("0") ? "1" : "0");
                        if(attendFlag.equals("0")){
                            courseFlag.setText("报名该课程");
                            courseFlag.setBackgroundColor(Color.parseColor("#028BE6"));
                        }else{
                            courseFlag.setText("取消报名");
                            courseFlag.setBackgroundColor(Color.parseColor("#7ED321"));
                        }
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed request leaves the flag and the label unchanged and shows nothing.
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    private String shareImg;
    /**
     * The share picture is the PATH of the first phosts entry under server.url.img. With no phosts
     * entries, shareImg stays null and navShare uses the bundled default image.
     */
    private void initShareImg(){
        List phosts = (List)data.get("phosts");
        if (phosts != null && phosts.size() > 0) {
            Map map = (Map) phosts.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img") + map.get("PATH");
        }
    }

    //分享
    private  void navShare(){
        // The share text is the course title and the link is the wap course page for this
        // entityId. It is offered over WeChat, WeChat moments, SMS and email.
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.setShareContent((String) data.get("courseTitle"));// 分享内容
        if (shareImg != null) {
            mController.setShareMedia(new UMImage(activity, shareImg));
        } else {
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap")+"/wap/courseDetail?entityId="+eventId;
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN,SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        String appId = "YOUR_WX_APP_ID";

        //注册微信Handler
        UMWXHandler wxHandler = new UMWXHandler(activity, appId,"YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();

        //支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity,appId,"YOUR_WX_APP_SECRET");
        wxCircleHandler.setTitle((String) data.get("courseTitle"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // Both WeChat handlers get the same target URL. The moments handler also gets the course
        // title and the circle flag.
        wxHandler.setTargetUrl(targerUrl);
        wxCircleHandler.setTargetUrl(targerUrl);

        //添加短信
        SmsHandler smsHandler =new SmsHandler();
        smsHandler.addToSocialSDK();

        //添加邮箱
        EmailHandler emailHandler=new EmailHandler();
        emailHandler.addToSocialSDK();

        mController.openShare(activity, false);
    }
}
