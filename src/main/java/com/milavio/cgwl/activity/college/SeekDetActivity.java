/*
 * Shows one posted item in detail and lets the user share it. onCreate reads the item id from the
 * intent extra "ID", shows a plain title bar, then posts the id to /info/getDetail. On a success
 * code of "0" the response map is stored in data, the detail layout replaces the first layout, and
 * the first photo's path becomes the share image. The share button reads data, shareImg and
 * seekId, and its listener is attached only after such a successful load.
 */
package com.milavio.cgwl.activity.college;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SeekDetActivity extends BaseActivity {

    private LinearLayout navBack;
    private LinearLayout navShare;
    private TextView title;

    private String seekId;
    /**
     * Full URL of the first photo, or null when the item has none; navShare then falls back to a
     * bundled image.
     */
    private String shareImg;
    /**
     * Response map of the detail request, keyed by the server's field names; it stays null until a
     * load succeeds.
     */
    private Map data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seekId = getIntent().getStringExtra("ID");
        setContentView(R.layout.view_back);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("资讯详情");

        // run() is called directly, so loadDataAsy executes on the calling UI thread; the response
        // arrives later through the handler's callbacks.
        new Thread(){
            @Override
            public void run() {
                super.run();
                loadDataAsy();
            }
        }.run();
    }

    /**
     * Replaces the placeholder layout with the detail layout, so the navigation views are looked
     * up and wired again; data must be set first. Any exception here, such as a value that is not
     * a String, goes to the catch in onSuccess and shows the network error toast.
     */
    private void intiView() throws Exception {
        setContentView(R.layout.col_seek_details);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("资讯详情");

        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });

        // This local shadows the title field, which keeps pointing at the navigation title view.
        TextView title = (TextView) findViewById(R.id.seek_title);
        TextView auth = (TextView) findViewById(R.id.seek_auth);
        TextView time = (TextView) findViewById(R.id.seek_time);
        TextView views = (TextView) findViewById(R.id.seek_views);
        TextView content = (TextView) findViewById(R.id.seek_content);
        PhotoView photoView = (PhotoView) findViewById(R.id.photoView);

        title.setText((String)data.get("title"));
        auth.setText((String)data.get("publishMan"));
        time.setText("发表于   "+(String)data.get("createTime"));
        views.setText((String)data.get("clickNum")+"次");
        content.setText((String)data.get("content"));
        // Shows at most 4 photos.
        photoView.setUrls((ArrayList) data.get("phosts"), 4);
    }

    private void loadDataAsy(){
        RequestParams params = new RequestParams();
        params.add("entityId", seekId);
        HttpUtil.post("/info/getDetail", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // Only a code of "0" builds the detail view; any other code shows the server's
                    // message and leaves the placeholder layout in place.
                    if(resInfo.getSuccess().equals("0")){
                        data = resInfo.getData();
                        intiView();
                        // Runs after intiView, so a failure there skips it and shareImg stays
                        // null.
                        initShareImg();
                    }else{
                        Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void initShareImg(){
        // Each photo entry is a map whose "PATH" value is appended to the image server base; only
        // the first entry is used, and an empty or absent list leaves shareImg null.
        List phosts = (List)data.get("phosts");
        if(phosts!=null && phosts.size()>0){
            Map map = (Map)phosts.get(0);
            shareImg = ReadProperties.getPropertyByStr("server.url.img")+map.get("PATH");
        }
    }

    private void navShare() {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        // 设置分享内容
        mController.setShareContent((String)data.get("title"));
        // 设置分享图片, 参数2为图片的url地址
        if (shareImg != null) {
            mController.setShareMedia(new UMImage(activity, shareImg));
        }else{
            // 设置分享图片, 参数2为本地图片的资源id
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }


        // The shared link points at the mobile web page for the same item id.
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap")+"/wap/infoDetail?entityId="+seekId;

        // Limits the share panel to WeChat friends, WeChat moments, SMS and email, each of which
        // gets a handler registered below.
        mController.getConfig().setPlatforms(
                SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS,SHARE_MEDIA.EMAIL);

        String appId = "YOUR_WECHAT_APP_ID";
        UMWXHandler wxHandler = new UMWXHandler(activity, appId,"YOUR_WECHAT_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId,"YOUR_WECHAT_APP_SECRET");
        wxCircleHandler.setTitle((String)data.get("title"));
        // setToCircle(true) makes this second handler post to moments, while wxHandler sends to a
        // chat; both get the same target link.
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
        // Opens the panel after every handler has been registered, so all four platforms are
        // present in it.
        mController.openShare(activity, false);
    }
}
