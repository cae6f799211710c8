/*
 * Shows the details of one fund, chosen by the "ID" intent extra, and lets the user call its
 * contact and share it. onCreate first shows a placeholder layout with only back navigation and a
 * title, then posts the id to /fund/getDetail. When the response carries the success code "0", the
 * map is stored in data. intiView then swaps in the full details layout and fills it, and
 * initShareImg picks a share image from the first photo. The share button is wired only inside
 * intiView, so navShare always runs after data has been set.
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

public class ZjDetActivity extends BaseActivity{

    /**
     * The fund id taken from the "ID" extra. It is sent as entityId and is also used in the shared
     * link.
     */
    private String zjId;
    /**
     * The detail map from the server. It stays null until a successful response and is read by the
     * view setup, the phone click handler and the sharing code.
     */
    private Map data;
    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navShare;
    /**
     * The full URL of the first photo. It stays null when the fund has no photos, and navShare
     * then falls back to the default image.
     */
    private String shareImg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zjId = getIntent().getStringExtra("ID");
        setContentView(R.layout.view_back);
        navBack = (LinearLayout)findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("好资金详情");
        new Thread(){
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();

    }


    private void intiView() throws Exception{
        // Replacing the content view throws away the placeholder's views, so the back button and
        // the title are looked up and wired again below.
        setContentView(R.layout.pro_zj_details);
        navBack = (LinearLayout)findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("好资金详情");
        navShare = (LinearLayout)findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });
        // This local variable shadows the title field, which still points at the navigation title.
        TextView title = (TextView)findViewById(R.id.pro_zj_title);
        TextView time = (TextView)findViewById(R.id.pro_zj_time);
        TextView conName = (TextView)findViewById(R.id.contact_name);
        TextView conPhone = (TextView)findViewById(R.id.contact_phone);
        TextView views = (TextView)findViewById(R.id.pro_zj_views);
        TextView zzje = (TextView)findViewById(R.id.pro_zj_zzje);
        TextView zzdz = (TextView)findViewById(R.id.pro_zj_zzdz);
        LinearLayout phoneBg = (LinearLayout)findViewById(R.id.phone_bg);
        ProField yxly = (ProField)findViewById(R.id.pro_zj_yxly);
        ProField zjms = (ProField)findViewById(R.id.pro_zj_zjms);
        ProField zyxq = (ProField)findViewById(R.id.pro_zj_zyxq);
        ProField zygx = (ProField)findViewById(R.id.pro_zj_zygx);
        PhotoView photoView = (PhotoView)findViewById(R.id.photoView);

        ArrayList phosts = (ArrayList)data.get("phosts");
        // When there are no photos, both the photo strip and its background container are hidden,
        // so no empty frame is left on screen.
        if(phosts == null || phosts.size() < 1) {
            photoView.setVisibility(View.GONE);
            LinearLayout photoView_bg =  (LinearLayout)findViewById(R.id.photoView_bg);
            photoView_bg.setVisibility(View.GONE);
        }else{
            photoView.setUrls(phosts, 4);
        }
        // These casts need String values. A failure here reaches the catch in onSuccess, which says so and leaves
        // the screen partly filled.
        title.setText((String)data.get("fundName"));
        time.setText((String)data.get("createTime"));
        views.setText((String)data.get("clickNum"));
        zzje.setText((String) data.get("fundLimit") + "万");// 资金额度 is fundLimit (万), as the list shows it
        zzdz.setText((String)data.get("fundAddr"));
        conName.setText("联系电话");
        conPhone.setText("电话: " + (String)data.get("contactTele"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = (String)data.get("contactTele");
                // Hyphens are removed before dialing, so "010-8888" becomes tel:0108888.
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission. A null
                // contactTele throws here, outside the catch in onSuccess.
                phoneNumber = phoneNumber.replace("-","");
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        });
        yxly.setLaber("意向领域");
        yxly.setContent((String)data.get("fundFieldNames"));
        zjms.setLaber("资金描述");
        zjms.setContent((String)data.get("fundDesc"));
        zyxq.setLaber("资源需求");
        zyxq.setContent((String) data.get("resourceRequire"));
        zygx.setLaber("资源共享");
        zygx.setContent((String)data.get("resourceShare"));
    }

    private void loadDataAsy(){
        RequestParams params = new RequestParams();
        // The fund id is the only request parameter.
        params.add("entityId", zjId);
        HttpUtil.post("/fund/getDetail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The response body is decoded with the platform's default charset before it
                    // is parsed.
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(responseBody));
                    // Only the code "0" leads on to building the screen. Any other code shows the
                    // server's message and leaves the placeholder in place.
                    if (resInfo.getSuccess().equals("0")) {
                        data = resInfo.getData();
                        // The views are built first and the share image second. An exception in
                        // either step skips whatever remains and shows the network error toast.
                        intiView();
                        initShareImg();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            }

            // Failures say so, and the placeholder layout stays on screen.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    private void initShareImg(){
        List imgs = (List)data.get("phosts");
        // Only the first photo's PATH is used, with the server.url.img base in front. When there
        // are no photos, shareImg keeps its earlier value.
        if(imgs != null && imgs.size() > 0){
            Map img = (Map)imgs.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img") + img.get("PATH");
        }
    }
    private void navShare(){
        // The Umeng controller is fetched under the key "com.umeng.share", and the fund name
        // becomes the text that is shared.
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.setShareContent((String)data.get("fundName"));
        if (shareImg != null){
            mController.setShareMedia(new UMImage(activity, shareImg));
        }else{
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }
        // The link opens the fund's mobile web page. For id 42 it is the server.url.wap base
        // followed by /wap/fundDetail?entityId=42.
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap") + "/wap/fundDetail?entityId=" + zjId;
        // Only these four targets are offered in the share panel.
        mController.getConfig().setPlatforms(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS,
                SHARE_MEDIA.EMAIL);
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity,"YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity,"YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
        wxCircleHandler.setTitle((String)data.get("fundName"));
        // This second WeChat handler is flagged for the circle feed and carries the fund name as
        // its title. The first handler covers sharing to chats.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        // 添加微信和微信朋友圈的目标链接
        wxHandler.setTargetUrl(targerUrl);
        // Both WeChat handlers get the same target link, and it is set after they have been
        // registered.
        wxCircleHandler.setTargetUrl(targerUrl);
        // 添加短信功能
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        // 添加email
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        mController.openShare(activity,false);
    }
}
