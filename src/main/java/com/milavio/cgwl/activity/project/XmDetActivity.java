/*
 * Shows one project's details, fetched by the "ID" intent extra. onCreate shows a back-only
 * placeholder and calls loadDataAsy, which posts entityId to /project/getDetail. When the reply's
 * success code is "0", the response map goes into data, intiView swaps in the detail layout and
 * binds its fields, and initShareImg builds a share image URL from the first photo. The share
 * button is wired only in the detail layout, so navShare, which reads data, shareImg and xmId to
 * set up the Umeng panel for WeChat, WeChat moments, SMS and email, can only run after a
 * successful load.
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

public class XmDetActivity extends BaseActivity {


    /**
     * Sent as entityId in the request and appended to the shared web link.
     */
    private String xmId;

    /**
     * Response payload; stays null until a reply with success code "0" arrives.
     */
    private  Map data;

    private LinearLayout navBack;
    private TextView title;
    private LinearLayout navShare;

    /**
     * Full URL of the first photo, or null when there are no photos, in which case navShare falls
     * back to the bundled default image.
     */
    private String shareImg;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.xmId = getIntent().getStringExtra("ID");
        // Placeholder layout with only the back button and title, shown while the request is
        // pending.
        setContentView(R.layout.view_back);

        navBack= (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        title= (TextView) findViewById(R.id.nav_title);
        title.setText("好项目详情");


        Thread t=new Thread() {
            public void run() {
                super.run();
                loadDataAsy();
            }
        };


        // run() rather than start() executes loadDataAsy on the calling thread inside onCreate;
        // the result still arrives later through the HTTP handler.
        t.run();
    }



    private void intiView() throws Exception{
        // Replacing the content view discards the placeholder's views, so the back button and
        // title are looked up and wired again below.
        setContentView(R.layout.pro_xm_details);

        navBack= (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });

        title= (TextView) findViewById(R.id.nav_title);
        title.setText("好项目详情");

        navShare= (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            navShare();
            }
        });

        TextView proTitle= (TextView) findViewById(R.id.pro_xm_title);
        TextView proTime= (TextView) findViewById(R.id.pro_xm_time);
        TextView conName= (TextView) findViewById(R.id.contact_name);
        TextView conPhone= (TextView) findViewById(R.id.contact_phone);
        TextView proViews= (TextView) findViewById(R.id.pro_xm_views);
        TextView proUnit= (TextView) findViewById(R.id.pro_xm_unit);
        TextView proArea= (TextView) findViewById(R.id.pro_xm_area);
        final LinearLayout phoneBg= (LinearLayout) findViewById(R.id.phone_bg);
        ProField proHyqs= (ProField) findViewById(R.id.pro_xm_hyqs);
        ProField proQysl= (ProField) findViewById(R.id.pro_xm_qysl);
        ProField proSyms= (ProField) findViewById(R.id.pro_xm_syms);
        ProField proHzzc= (ProField) findViewById(R.id.pro_xm_hzzc);
        ProField proKhjz= (ProField) findViewById(R.id.pro_xm_khjz);
        ProField proZyxq= (ProField) findViewById(R.id.pro_xm_zyxq);
        ProField proZygx= (ProField) findViewById(R.id.pro_xm_zygx);
        PhotoView photoView= (PhotoView) findViewById(R.id.photoView);

        ArrayList postUrls= (ArrayList) data.get("phosts");
        // When there is at least one photo it goes to PhotoView; otherwise both the PhotoView and
        // its background container are hidden so no empty block remains.
        if(postUrls!=null&&postUrls.size()>=1){
            photoView.setUrls(postUrls,4);
        }else{
            photoView.setVisibility(View.GONE);
            LinearLayout photoBg= (LinearLayout) findViewById(R.id.photoView_bg);
            photoBg.setVisibility(View.GONE);
        }



        proTitle.setText((String) data.get("projectName"));
        proTime.setText((String) data.get("createTime"));
        // These casts require String values. A ClassCastException here reaches the catch in
        // onSuccess, which shows the network message.
        proViews.setText((String) data.get("clickNum"));
        proUnit.setText((String) data.get("projectUnit"));
        conName.setText("项目联系人");
        // The cast does not reject null: a missing contactTele prints as "null" here, while the
        // click handler below would throw on it.
        conPhone.setText("电话: " + (String) data.get("contactTele"));
        phoneBg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            // The number is read at tap time with hyphens stripped, so "010-1234" dials
            // "tel:0101234"; ACTION_CALL places the call directly and needs the CALL_PHONE
            // permission.
            String tel= (String) data.get("contactTele");
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tel.replace("-","")));
            startActivity(intent);

            }
        });
        proArea.setText((String) data.get("projectArea"));
        proHyqs.setLaber("行业趋势");
        proHyqs.setContent((String) data.get("projectTrend"));
        proQysl.setLaber("企业实力");
        proQysl.setContent((String) data.get("projectStrength"));
        proSyms.setLaber("商业模式");
        proSyms.setContent((String) data.get("businessModel"));
        proHzzc.setLaber("合作支持");
        proHzzc.setContent((String) data.get("cooperateSupport"));
        proKhjz.setLaber("客户见证");
        proKhjz.setContent((String) data.get("customWitness"));
        proZyxq.setLaber("资源需求");
        proZyxq.setContent((String) data.get("resourceRequire"));
        proZygx.setLaber("资源共享");
        proZygx.setContent((String) data.get("resourceShare"));

    }


    private void loadDataAsy(){
        RequestParams requestParams = new RequestParams();
        requestParams.add("entityId", xmId);

        HttpUtil.post("/project/getDetail",requestParams, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
               try{
                   ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                   // "0" is the protocol's success code; any other code shows the server's message
                   // and keeps the placeholder.
                   if (resInfo.getSuccess().equals("0")) {

                       data=resInfo.getData();
                       // data must be assigned first, because both intiView and initShareImg read
                       // it.
                       intiView();
                       initShareImg();
                   }else{
                       Toast.makeText(activity,resInfo.getMsg(),Toast.LENGTH_LONG).show();
                   }
               }catch (Exception e){
                   // Parse or binding exceptions are logged and show the network message.
                   e.printStackTrace();
                   Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
               }

            }

            // Network failures say so; the screen stays on the placeholder.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * 获取分享图片路径
     */
    private void initShareImg(){
        // Here each phosts entry is read as a Map with a PATH key, the same list intiView passes
        // to PhotoView.
        List phosts= (List) data.get("phosts");
        if(phosts!=null&&phosts.size()>0){
            Map imgMap= (Map) phosts.get(0);
            // The PATH is relative to server.url.img, e.g. that base followed by "/img/1.jpg".
            shareImg= ReadProperties.getPropertyByStr("server.url.img")+imgMap.get("PATH");
        }

    }

    private void navShare(){
        // The project name becomes the share text; the image is the first photo or the bundled
        // share_default.
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
        mController.setShareContent((String)data.get("projectName"));
        if(shareImg!=null){
            mController.setShareMedia(new UMImage(activity, shareImg));
        }else{
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
       }

        // The link points to the web version of this project: the server.url.wap base, then
        // "/wap/projectDetail?entityId=", then xmId.
        String targerUrl=ReadProperties.getPropertyByStr("server.url.wap")+"/wap/projectDetail?entityId="+xmId;
        //构建平台
        mController.getConfig().setPlatforms(
                SHARE_MEDIA.WEIXIN,
                SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS,
                SHARE_MEDIA.EMAIL
        );

        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity,"YOUR_WX_APP_ID","YOUR_WX_APP_SECRET");
        // A WeChat handler is registered for chat sharing; the moments handler below is a separate
        // instance with setToCircle(true).
        wxHandler.addToSocialSDK();

        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity,"YOUR_WX_APP_ID","YOUR_WX_APP_SECRET");
        // Moments posts use the project name as their title, matching the share text.
        wxCircleHandler.setTitle((String)data.get("projectName"));
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        // 设置分享的目标地址
        wxHandler.setTargetUrl(targerUrl);
        // Both WeChat handlers share the same target link, set after they were added to the SDK.
        wxCircleHandler.setTargetUrl(targerUrl);

        // 短信分享
        SmsHandler smsHandler = new SmsHandler();
        // SMS and email handlers are registered so the two platforms listed above appear in the
        // panel.
        smsHandler.addToSocialSDK();


        // 支持邮件
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();


        // 是否只有已登录用户才能打开分享选择页
        mController.openShare(activity,false);
    }



}
