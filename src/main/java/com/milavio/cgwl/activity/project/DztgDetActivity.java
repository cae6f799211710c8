/*
 * Shows one 定制 or 推广 entry. The placeholder is titled from the "TYPE" extra, and the screen posts
 * the "ID" extra to /dztg/getDetail. On success code "0" it rebuilds from the detail layout and
 * then picks the share image; other replies toast the server message, and network failures toast a
 * fixed string. After loading, the type name comes from the record's own dztgType rather than the
 * extra, so the title can change once data arrives. Calling and sharing read the loaded data map,
 * and sharing links to the entry's wap page.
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
 * Detail of one 招商定制 / 私人定制 / 品牌推广 entry, identified by the "ID" extra. The "TYPE" extra
 * (ZSDZ / SRDZ / PPTG) only titles the placeholder; search sends none.
 */
public class DztgDetActivity extends BaseActivity {

    private LinearLayout navBack;
    private LinearLayout navShare;
    private TextView title;

    /**
     * The entry id from the intent, sent as entityId and used in the share link.
     */
    private String dztgId;
    /**
     * Starts as the "TYPE" extra and is replaced by the record's dztgType in intiView.
     */
    private String dztgType;
    /**
     * Stays null when the entry has no photos, which selects the bundled default share image.
     */
    private String shareImg;
    /**
     * The detail map from the server; null until a successful reply.
     */
    private Map data;

    /**
     * ZSDZ / SRDZ / PPTG to its name; "" for anything else.
     */
    static String typeName(String type) {
        // Calling equals on the constant handles a null type; for example, a missing TYPE returns
        // "", so the placeholder title reads just "详情".
        if ("ZSDZ".equals(type)) {
            return "招商定制";
        } else if ("SRDZ".equals(type)) {
            return "私人定制";
        } else if ("PPTG".equals(type)) {
            return "品牌推广";
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dztgId = getIntent().getStringExtra("ID");
        dztgType = getIntent().getStringExtra("TYPE");
        setContentView(R.layout.view_back);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText(typeName(dztgType) + "详情");

        // loadDataAsy only posts the request; the reply is handled later in its callbacks.
        new Thread() {
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();
    }

    private void intiView() throws Exception {
        // Swapping the content view drops the placeholder's views, so the back button and title
        // are wired again below.
        setContentView(R.layout.pro_dztg_details);
        // Search sends no TYPE, so the record's own type decides the title and label.
        dztgType = (String) data.get("dztgType");
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText(typeName(dztgType) + "详情");

        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });

        // This local title shadows the field, which still holds the nav bar title set just above.
        TextView title = (TextView) findViewById(R.id.dztg_title);
        TextView auth = (TextView) findViewById(R.id.dztg_auth);
        TextView time = (TextView) findViewById(R.id.dztg_time);
        TextView views = (TextView) findViewById(R.id.dztg_views);
        ProField content = (ProField) findViewById(R.id.dztg_content);
        TextView conName = (TextView) findViewById(R.id.contact_name);
        TextView conPhone = (TextView) findViewById(R.id.contact_phone);
        LinearLayout phoneBg = (LinearLayout) findViewById(R.id.phone_bg);
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);

        title.setText((String) data.get("title"));
        auth.setText((String) data.get("publishMan"));
        time.setText("发表于   " + (String) data.get("createTime"));
        // Appends "次" to the click count; for example "15" shows "15次".
        views.setText((String) data.get("clickNum") + "次");
        // The content section is labelled with the type name, so an unknown type leaves the label
        // empty.
        content.setLaber(typeName(dztgType));
        content.setContent((String) data.get("content"));

        conName.setText("联系电话");
        conPhone.setText("电话: " + (String) data.get("contactTele"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = (String) data.get("contactTele");
                // Dashes are removed before dialling; ACTION_CALL places the call directly and
                // needs the CALL_PHONE permission.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel.replace("-", "")));
                startActivity(intent);
            }
        });
        // The photo list goes to the strip exactly as returned, with 4 as the second argument.
        photoView.setUrls((ArrayList) data.get("phosts"), 4);
    }

    private void loadDataAsy() {
        RequestParams params = new RequestParams();
        params.add("entityId", dztgId);
        HttpUtil.post("/dztg/getDetail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only code "0" sets data, and it must be set before intiView and
                    // initShareImg, because both read it.
                    if (resInfo.getSuccess().equals("0")) {
                        data = resInfo.getData();
                        intiView();
                        initShareImg();
                    } else {
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // Parsing or view errors are only logged, so the screen may remain on the
                    // placeholder.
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
     * Takes the first phosts entry's PATH and prefixes it with server.url.img; with no photos,
     * shareImg stays null.
     */
    private void initShareImg() {
        List phosts = (List) data.get("phosts");
        if (phosts != null && phosts.size() > 0) {
            Map map = (Map) phosts.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img") + map.get("PATH");
        }
    }

    private void navShare() {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        mController.setShareContent((String) data.get("title"));
        if (shareImg != null) {
            mController.setShareMedia(new UMImage(activity, shareImg));
        } else {
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        // The link is the wap base URL plus the entry path and id; for example id "7" ends in
        // "/wap/dztgDetail?entityId=7".
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap") + "/wap/dztgDetail?entityId=" + dztgId;

        // Each platform listed here needs its handler added below to appear in the panel.
        mController.getConfig().setPlatforms(
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);

        // One id value serves both WeChat handlers below.
        String appId = "YOUR_WECHAT_APP_ID";
        UMWXHandler wxHandler = new UMWXHandler(activity, appId, "YOUR_WECHAT_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId, "YOUR_WECHAT_APP_SECRET");
        wxCircleHandler.setTitle((String) data.get("title"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // 设置微信好友分享链接
        wxHandler.setTargetUrl(targerUrl);
        // 设置微信朋友圈分享链接
        wxCircleHandler.setTargetUrl(targerUrl);

        // 添加短信
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
        //邮件
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        // Opens the panel once the content, image, platforms and every handler are configured.
        mController.openShare(activity, false);
    }
}
