/*
 * Fetches one product's detail from /product/getDetail using the "ID" extra, and shows a back-only
 * placeholder layout until the reply arrives. A reply whose success field is "0" stores its data
 * map, rebuilds the screen from the detail layout and picks the first photo as the share image.
 * Any other reply toasts the server's message, and a network failure toasts a fixed string. The
 * share button and the phone row both read that data map, so they exist only after a successful
 * load. Sharing builds a UMeng panel for WeChat, WeChat moments, SMS and email, linking to the
 * product's wap page.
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

/**
 * Shows one product, fetched by the "ID" intent extra, and lets the user call the contact or share
 * the product.
 */
public class CpDetActivity extends BaseActivity {

    /**
     * The product id from the intent; it is sent as entityId and also built into the share link.
     */
    private String cpId;

    /**
     * The detail map from the server; null until a successful reply.
     */
    private Map data;

    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navShare;

    /**
     * Stays null when the product has no photos, which makes navShare fall back to the bundled
     * default image.
     */
    private String shareImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.cpId = getIntent().getStringExtra("ID");
        // view_back is the placeholder until the detail arrives; intiView swaps in the detail layout.
        setContentView(R.layout.view_back);

        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        title = (TextView) findViewById(R.id.nav_title);
        title.setText("好产品详情");

        // loadDataAsy only posts the request; the reply arrives later through the handler's
        // callbacks.
        Thread t = new Thread() {
            public void run() {
                super.run();
                loadDataAsy();
            }
        };
        t.run();
    }

    private void intiView() throws Exception {
        // Swapping the content view discards the placeholder's views, so the back button and title
        // are looked up and wired again below.
        setContentView(R.layout.pro_cp_details);

        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        title = (TextView) findViewById(R.id.nav_title);
        title.setText("好产品详情");

        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });

        TextView proTitle = (TextView) findViewById(R.id.pro_cp_title);
        TextView proTime = (TextView) findViewById(R.id.pro_cp_time);
        TextView proViews = (TextView) findViewById(R.id.pro_cp_views);
        TextView conName = (TextView) findViewById(R.id.contact_name);
        TextView conPhone = (TextView) findViewById(R.id.contact_phone);
        TextView proEnt = (TextView) findViewById(R.id.pro_cp_qymc);
        TextView proArea = (TextView) findViewById(R.id.pro_cp_xsqy);
        LinearLayout phoneBg = (LinearLayout) findViewById(R.id.phone_bg);
        ProField proCpms = (ProField) findViewById(R.id.pro_cp_cpms);
        ProField proCpgg = (ProField) findViewById(R.id.pro_cp_cpgg);
        ProField proKhqt = (ProField) findViewById(R.id.pro_cp_khqt);
        ProField proZyxq = (ProField) findViewById(R.id.pro_cp_zyxq);
        ProField proZygx = (ProField) findViewById(R.id.pro_cp_zygx);
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);

        ArrayList postUrls = (ArrayList) data.get("phosts");
        // With at least one photo the strip shows them, passing 4 as setUrls' second argument.
        // With none, both the strip and its background are hidden.
        if (postUrls != null && postUrls.size() >= 1) {
            photoView.setUrls(postUrls, 4);
        } else {
            photoView.setVisibility(View.GONE);
            LinearLayout photoBg = (LinearLayout) findViewById(R.id.photoView_bg);
            photoBg.setVisibility(View.GONE);
        }

        proTitle.setText((String) data.get("productName"));
        proTime.setText((String) data.get("createTime"));
        proViews.setText((String) data.get("clickNum"));
        proEnt.setText((String) data.get("entName"));
        proArea.setText((String) data.get("sellArea"));
        conName.setText("产品联系人");
        conPhone.setText("电话: " + (String) data.get("contactTele"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = (String) data.get("contactTele");
                // Strips dashes before dialling; for example "010-1234-5678" dials "01012345678".
                // ACTION_CALL places the call directly and needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel.replace("-", "")));
                startActivity(intent);
            }
        });
        proCpms.setLaber("产品描述");
        proCpms.setContent((String) data.get("productDesc"));
        proCpgg.setLaber("产品规格");
        proCpgg.setContent((String) data.get("productSpec"));
        proKhqt.setLaber("客户群体");
        proKhqt.setContent((String) data.get("customGroup"));
        proZyxq.setLaber("资源需求");
        proZyxq.setContent((String) data.get("resourceRequire"));
        proZygx.setLaber("资源共享");
        proZygx.setContent((String) data.get("resourceShare"));
    }

    private void loadDataAsy() {
        RequestParams requestParams = new RequestParams();
        // The server looks the product up by the id passed as entityId.
        requestParams.add("entityId", cpId);

        HttpUtil.post("/product/getDetail", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Success code "0" is the only case that sets data. It must be set before
                    // intiView and initShareImg, because both read it.
                    if (resInfo.getSuccess().equals("0")) {
                        data = resInfo.getData();
                        intiView();
                        initShareImg();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Exceptions from parsing or building views are only logged, so the screen may
                    // stay on the placeholder or be left partly filled.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // Any HTTP failure shows the same fixed network-error string.
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 获取分享图片路径
     */
    private void initShareImg() {
        // Reads each phosts entry as a map and takes the first one's PATH, prefixed with
        // server.url.img. For example, PATH "/p/a.jpg" gives that property followed by "/p/a.jpg".
        List phosts = (List) data.get("phosts");
        if (phosts != null && phosts.size() > 0) {
            Map imgMap = (Map) phosts.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img") + imgMap.get("PATH");
        }
    }

    private void navShare() {
        // Uses the same descriptor string as the dztg detail screen.
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.setShareContent((String) data.get("productName"));
        if (shareImg != null) {
            mController.setShareMedia(new UMImage(activity, shareImg));
        } else {
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        // The link is the wap base URL plus the product path and id; for example id "12" ends in
        // "/wap/productDetail?entityId=12". The platform list set next decides which entries the
        // panel offers, and each one gets its handler below.
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap") + "/wap/productDetail?entityId=" + cpId;
        //构建平台
        mController.getConfig().setPlatforms(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS,
                SHARE_MEDIA.EMAIL
        );

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, "YOUR_WX_APP_ID", "YOUR_WX_APP_SECRET");
        wxCircleHandler.setTitle((String) data.get("productName"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // 设置分享的目标地址
        wxHandler.setTargetUrl(targerUrl);
        // Both WeChat handlers get the same product link, set after they were added to the SDK.
        wxCircleHandler.setTargetUrl(targerUrl);

        // 短信分享
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        // 支持邮件
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();

        // Opens the panel only after the content, image, platforms and every handler are
        // configured.
        mController.openShare(activity, false);
    }
}
