/*
 * Shows the details of one entry whose id arrives as the "ID" intent extra. onCreate first shows a
 * layout that has only a back button and calls loadDataAsy. That method posts the id as entityId
 * to /channel/getDetail. When the response flag is "0", the response map is stored in data, then
 * intiView swaps in the detail layout and binds its fields, and initShareImg derives the share
 * image URL. The share button calls navShare, which reads data, shareImg and qdId to set up the
 * share panel, so all three depend on a successful load having happened first.
 */
package com.milavio.cgwl.activity.project;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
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
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.PhotoView;
import com.milavio.cgwl.views.ProField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class QdDetActivity extends BaseActivity {
    private LinearLayout navBack;
    private TextView title;
    /**
     * Sent as entityId in the detail request and appended to the share target URL.
     */
    private String qdId;
    /**
     * Stays null until a successful response. intiView, initShareImg and navShare all read from
     * it.
     */
    private Map data;
    /**
     * Stays null when the response has no photos, and navShare then falls back to the bundled
     * share_default image.
     */
    private String shareImg;
    private LinearLayout navShare;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        qdId = getIntent().getStringExtra("ID");
        // This layout is shown while the request is pending. If the load fails, it stays on
        // screen.
        setContentView(R.layout.view_back);
        navBack = (LinearLayout)findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView)findViewById(R.id.nav_title);
        title.setText("好渠道详情");
        new Thread(){
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();

    }

    /**
     * setContentView replaces the whole view tree, so the back listener and title set up in
     * onCreate are lost and must be bound again on the new views. Any exception thrown here is
     * caught by the caller in onSuccess.
     */
    private void intiView()throws Exception{
        setContentView(R.layout.pro_qd_details);
        navBack = (LinearLayout)findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView)findViewById(R.id.nav_title);
        title.setText("好渠道详情");
        navShare = (LinearLayout)findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });
        TextView qdTitle = (TextView)findViewById(R.id.pro_qd_title);
        TextView qdTime = (TextView)findViewById(R.id.pro_qd_time);
        TextView contactName = (TextView)findViewById(R.id.contact_name);
        TextView contactPhone = (TextView)findViewById(R.id.contact_phone);
        TextView clickNum = (TextView)findViewById(R.id.pro_qd_views);
        TextView qdqddy = (TextView)findViewById(R.id.pro_qd_qddy);
        TextView qdqdjg = (TextView)findViewById(R.id.pro_qd_qdjg);
        LinearLayout phone_bg = (LinearLayout)findViewById(R.id.phone_bg);
        final ProField qdys = (ProField)findViewById(R.id.pro_qd_qdys);
        final ProField qdms = (ProField)findViewById(R.id.pro_qd_qdms);
        final ProField qdzy = (ProField)findViewById(R.id.pro_qd_qdzy);
        final ProField zyxq = (ProField)findViewById(R.id.pro_qd_zyxq);
        final ProField zygx = (ProField)findViewById(R.id.pro_qd_zygx);
        PhotoView photoView = (PhotoView)findViewById(R.id.photoView);
        List img = (ArrayList)data.get("phosts");
        // With at least one photo the strip is filled, with 4 passed as the second argument.
        // Otherwise both the strip and its background container are hidden, so no empty area is
        // left.
        if(img!=null && img.size()>=1){
           photoView.setUrls(img,4);
        }else {
            photoView.setVisibility(View.GONE);
            LinearLayout phonteBg = (LinearLayout)findViewById(R.id.photoView_bg);
            phonteBg.setVisibility(View.GONE);
        }

        qdTitle.setText((String)data.get("channelName"));
        qdTime.setText((String)data.get("createTime"));
        clickNum.setText((String)data.get("clickNum"));
        qdqddy.setText((String) data.get("channelArea"));
        qdqdjg.setText((String)data.get("channelStruct"));
        contactName.setText("渠道联系人");
        contactPhone.setText("电话: "+((String) data.get("contactTele")));
        phone_bg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNum = (String)data.get("contactTele");
                // Dashes are removed before the number is dialled, so "010-1234" becomes
                // "tel:0101234". ACTION_CALL starts the call directly rather than opening the
                // dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phoneNum.replace("-","")));
                startActivity(intent);
            }
        });
        qdys.setLaber("渠道优势");
        qdys.setContent((String)data.get("channelAdvantage"));
        qdms.setLaber("渠道描述");
        qdms.setContent((String)data.get("channelDesc"));
        qdzy.setLaber("渠道资源");
        qdzy.setContent((String)data.get("channelResource"));
        zyxq.setLaber("资源需求");
        zyxq.setContent((String)data.get("resourceRequire"));
        zygx.setLaber("资源共享");
        zygx.setContent((String)data.get("resourceShare"));
    }

    private void loadDataAsy(){
        RequestParams params = new RequestParams();
        params.add("entityId", qdId);
        HttpUtil.post("/channel/getDetail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only the success flag "0" counts as a result. Any other value shows the
                    // server's message and leaves the placeholder layout in place.
                    if (resInfo.getSuccess().equals("0")) {
                        // data must be set before the two calls below, because both of them read
                        // from it.
                        data = resInfo.getData();
                        intiView();
                        initShareImg();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                    // Parse or binding errors are only printed, and the user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }
    private void initShareImg(){
        List phosts = (List)data.get("phosts");
        if(phosts!=null&&phosts.size()>0){
            // Each photo entry is a map. Only the first entry's "PATH" is used, prefixed with the
            // image server base, so a PATH of "p/a.jpg" gives that base followed by "p/a.jpg".
            Map imgMap = (Map)phosts.get(0);
            shareImg  = ReadProperties.getPropertyByStr("server.url.img")+imgMap.get("PATH");
        }
    }

    /**
     * Runs only from the share button, which exists only after intiView. By then data has been
     * set, while shareImg may still be null.
     */
    private void navShare(){
        UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        mController.setShareContent((String)data.get("channelName"));
        // 设置分享图片, 参数2为图片的url地址
        if(shareImg!=null){
            mController.setShareMedia(new UMImage(activity, shareImg));
        }else {
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        // For example, qdId "42" gives the server.url.wap base followed by
        // "/wap/channelDetail?entityId=42".
        String targerUrl=ReadProperties.getPropertyByStr("server.url.wap")+"/wap/channelDetail?entityId="+qdId;
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);
        UMWXHandler wxHandler = new UMWXHandler(activity, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        wxHandler.addToSocialSDK();
        // The second handler is marked with setToCircle(true) so that it serves the WEIXIN_CIRCLE
        // platform. Both handlers are given the same target URL.
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, "YOUR_WECHAT_APP_ID", "YOUR_WECHAT_APP_SECRET");
        wxCircleHandler.setTitle((String)data.get("channelName"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        wxHandler.setTargetUrl(targerUrl);
        wxCircleHandler.setTargetUrl(targerUrl);

        // The SMS and email handlers are registered so that the SMS and EMAIL platforms set above
        // can be used.
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        // Opens the share panel with the content, image and handlers configured above.
        mController.openShare(activity, false);
    }

}
