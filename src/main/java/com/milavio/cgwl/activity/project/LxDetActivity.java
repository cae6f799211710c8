/*
 * Shows one leader's detail, fetched from /leader/getDetail by the ID extra, and lets the user
 * call the contact or share the leader. onCreate puts up a placeholder layout with a back button
 * and title and starts the request. On success code "0" the callback stores the response map in
 * data. intiView then replaces the content with the detail layout and fills it, and initShareImg
 * picks the share image. The phone click and navShare both read data, so they work only after that
 * callback.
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
 * Shows one leader, fetched by the "ID" intent extra, and lets the user call the contact or share
 * the leader.
 */
public class LxDetActivity extends BaseActivity {

    /**
     * Sent as entityId in the detail request and used again in the shared link.
     */
    private String lxId;

    /**
     * The detail map from the response; it is null until the success callback and is read later by
     * the call and share handlers.
     */
    private Map data;

    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navShare;

    /**
     * Full URL of the first photo, or null when the detail has no photos, in which case navShare
     * uses the bundled default image.
     */
    private String shareImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lxId = getIntent().getStringExtra("ID");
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
        title.setText("好领袖详情");

        // Starts the detail request; the result comes back through the callbacks in loadDataAsy.
        Thread t = new Thread() {
            public void run() {
                super.run();
                loadDataAsy();
            }
        };
        t.run();
    }

    /**
     * Must run after data is set. setContentView discards the placeholder views, so the back
     * button and title are found and wired again on the detail layout.
     */
    private void intiView() throws Exception {
        setContentView(R.layout.pro_lx_details);

        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        title = (TextView) findViewById(R.id.nav_title);
        title.setText("好领袖详情");

        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });

        TextView proTitle = (TextView) findViewById(R.id.pro_lx_title);
        TextView proTime = (TextView) findViewById(R.id.pro_lx_time);
        TextView proViews = (TextView) findViewById(R.id.pro_lx_views);
        TextView conName = (TextView) findViewById(R.id.contact_name);
        TextView conPhone = (TextView) findViewById(R.id.contact_phone);
        TextView proAge = (TextView) findViewById(R.id.pro_lx_nl);
        TextView proEdu = (TextView) findViewById(R.id.pro_lx_xl);
        TextView proUnit = (TextView) findViewById(R.id.pro_lx_gzdw);
        TextView proTrade = (TextView) findViewById(R.id.pro_lx_sshy);
        LinearLayout phoneBg = (LinearLayout) findViewById(R.id.phone_bg);
        ProField proGzjl = (ProField) findViewById(R.id.pro_lx_gzjl);
        ProField proOx = (ProField) findViewById(R.id.pro_lx_ox);
        ProField proXqah = (ProField) findViewById(R.id.pro_lx_xqah);
        ProField proZyxq = (ProField) findViewById(R.id.pro_lx_zyxq);
        ProField proZygx = (ProField) findViewById(R.id.pro_lx_zygx);
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);

        ArrayList postUrls = (ArrayList) data.get("phosts");
        // With at least one photo the strip gets the list; with none, or no phosts key, the strip
        // and its background box are both hidden so no empty area is left.
        if (postUrls != null && postUrls.size() >= 1) {
            photoView.setUrls(postUrls, 4);
        } else {
            photoView.setVisibility(View.GONE);
            LinearLayout photoBg = (LinearLayout) findViewById(R.id.photoView_bg);
            photoBg.setVisibility(View.GONE);
        }

        // Each field is cast to String, so the server has to send these values as strings, e.g.
        // clickNum as "12" rather than the number 12.
        proTitle.setText((String) data.get("leaderName"));
        proTime.setText((String) data.get("createTime"));
        proViews.setText((String) data.get("clickNum"));
        proAge.setText((String) data.get("leaderAge"));
        proEdu.setText((String) data.get("leaderEdu"));
        proUnit.setText((String) data.get("workUnit"));
        proTrade.setText((String) data.get("tradeBelong"));
        conName.setText("领袖联系人");
        conPhone.setText("电话: " + (String) data.get("contactTele"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tel = (String) data.get("contactTele");
                // Dashes are removed before dialing, e.g. 010-1234 becomes tel:0101234;
                // ACTION_CALL places the call directly instead of opening the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel.replace("-", "")));
                startActivity(intent);
            }
        });
        // Each ProField gets a fixed heading and the matching text from data.
        proGzjl.setLaber("工作经历");
        proGzjl.setContent((String) data.get("leaderExp"));
        proOx.setLaber("偶像");
        proOx.setContent((String) data.get("idol"));
        proXqah.setLaber("兴趣爱好");
        proXqah.setContent((String) data.get("intrests"));
        proZyxq.setLaber("资源需求");
        proZyxq.setContent((String) data.get("resourceRequire"));
        proZygx.setLaber("资源共享");
        proZygx.setContent((String) data.get("resourceShare"));
    }

    private void loadDataAsy() {
        RequestParams requestParams = new RequestParams();
        // The same id the screen was opened with; the server answers with a single detail map.
        requestParams.add("entityId", lxId);

        HttpUtil.post("/leader/getDetail", requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Order matters: data is stored before intiView and initShareImg, which both
                    // read it. An exception from either is printed, and the screen stays as far as
                    // it got.
                    if (resInfo.getSuccess().equals("0")) {
                        data = resInfo.getData();
                        intiView();
                        initShareImg();
                    } else {
                        // Other codes show the server's msg and leave the placeholder with only
                        // the back button and title.
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure shows the generic error toast and nothing is retried.
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 获取分享图片路径
     */
    private void initShareImg() {
        // Only the first photo is used, and its PATH entry is appended to server.url.img, so photo
        // entries are maps with a PATH key.
        List phosts = (List) data.get("phosts");
        if (phosts != null && phosts.size() > 0) {
            Map imgMap = (Map) phosts.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img") + imgMap.get("PATH");
        }
    }

    private void navShare() {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // The leader name is the share text, and shareImg is the image when it is set.
        mController.setShareContent((String) data.get("leaderName"));
        if (shareImg != null) {
            mController.setShareMedia(new UMImage(activity, shareImg));
        } else {
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        // Link opened from WeChat shares, e.g. lxId 42 gives the server.url.wap setting followed
        // by /wap/leaderDetail?entityId=42.
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap") + "/wap/leaderDetail?entityId=" + lxId;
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
        // Only the moments handler gets a title, the leader name, and setToCircle(true) sends it
        // to the friend circle rather than to a chat.
        wxCircleHandler.setTitle((String) data.get("leaderName"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // 设置分享的目标地址
        wxHandler.setTargetUrl(targerUrl);
        wxCircleHandler.setTargetUrl(targerUrl);

        // 短信分享
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        // 支持邮件
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();

        // The panel is opened last, after every handler has been added and both WeChat handlers
        // have the target URL.
        mController.openShare(activity, false);
    }
}
