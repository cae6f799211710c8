/*
 * Shows a user's story card and lets its owner edit it. onCreate shows a plain back-navigation
 * layout and requests "/myData/myStory". Only after a successful reply does initView switch to the
 * full card layout, bind the header, create the two list adapters over the shared relations and
 * affects lists, and call loadData to fill them. The owner edits sections through
 * StoryEditActivity and receives the changes in onActivityResult. Entries are deleted through the
 * delete endpoints and are then removed by position. A visitor instead gets call and SMS buttons.
 * navShare sends a link to the card through the UMeng share panel.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import com.milavio.cgwl.utils.NetWorkTools;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.CircleImageView;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;

public class StoryListActivity extends BaseActivity {

    private LinearLayout navBack;
    private TextView title;

    private TextView userName;
    private String userId;
    private TextView userPhone;
    private TextView userOrg;
    private CircleImageView userHead;
    /**
     * Parsed reply of the story request; initView, loadData, initShareImg and navShare all read
     * it, so it must be set before initView runs.
     */
    private ResponseObject resInfo;
    private String shareImg;
    /**
     * True only when the requested card belongs to the cached logged-in user; this decides edit
     * sections versus call/SMS buttons and is passed to both adapters.
     */
    private Boolean isOwner = false;

    private TextView sotryGrjj;
    private TextView sotryZzsy;
    private ListView sygxList;
    private ListView yxzsList;
    private TextView sotryZlgs;
    private SygxAdapter sygxAdapter;
    private YxzsAdapter yxzsAdapter;

    private LinearLayout navShare;
    /**
     * Backing lists shared with SygxAdapter and YxzsAdapter; every change is followed by
     * notifyDataSetChanged and a height recalculation.
     */
    private ArrayList<Map> relations = new ArrayList<Map>();
    private ArrayList<Map> affects = new ArrayList<Map>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // "USERID" is required; if it is null the equals below throws, the catch only logs it,
            // and no layout is set.
            userId = getIntent().getStringExtra("USERID");
            isOwner = userId.equals(Cache.userinfo.getUserId());

            // Interim layout holding only the title bar, shown while the story request is in
            // flight.
            setContentView(R.layout.view_back);
            navBack = (LinearLayout) findViewById(R.id.nav_back);
            navBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            title = (TextView) findViewById(R.id.nav_title);
            title.setText("我的故事");

            // run() is invoked directly, so loadDataAsy executes right here; the response is
            // delivered later through its handler.
            new Thread() {
                public void run() {
                    super.run();
                    loadDataAsy();
                }
            }.run();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only from the story request's success handler; it replaces the interim layout, so every
     * view reference is looked up again from card_story_info.
     */
    private void initView() throws Exception {
        setContentView(R.layout.card_story_info);
        navBack = (LinearLayout) findViewById(R.id.nav_back);
        navBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        title = (TextView) findViewById(R.id.nav_title);
        title.setText("我的故事");
        navShare = (LinearLayout) findViewById(R.id.nav_share);
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navShare();
            }
        });

        userHead = (CircleImageView) findViewById(R.id.user_head);
        userName = (TextView) findViewById(R.id.user_name);
        userName.setText(resInfo.getString("publishMan"));

        userPhone = (TextView) findViewById(R.id.user_phone);
        userPhone.setText(resInfo.getString("userTele"));

        userOrg = (TextView) findViewById(R.id.user_org);
        userOrg.setText(resInfo.getString("orgName"));

        String headUrl = resInfo.getString("manPhoto");
        if (!headUrl.contains("http://wx.")) {
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }

        ImageLoader.getInstance().displayImage(headUrl, userHead);

        sotryGrjj = (TextView) findViewById(R.id.grjj_tv);
        sotryZzsy = (TextView) findViewById(R.id.zzsy_tv);
        sygxList = (ListView) findViewById(R.id.sygx_list);
        yxzsList = (ListView) findViewById(R.id.yxzs_list);
        sotryZlgs = (TextView) findViewById(R.id.zlgs_tv);

        // The owner sees the editable section rows and no call/SMS icons; a visitor keeps the
        // default visibility of the sections and gets dial and SMS actions.
        if (isOwner) {
            ImageView optPhone = (ImageView) findViewById(R.id.card_opt_phone);
            ImageView optSms = (ImageView) findViewById(R.id.card_opt_sms);
            optPhone.setVisibility(View.GONE);
            optSms.setVisibility(View.GONE);

            LinearLayout grjj = (LinearLayout) findViewById(R.id.story_grjj);
            grjj.setVisibility(View.VISIBLE);
            LinearLayout zzsy = (LinearLayout) findViewById(R.id.story_zzsy);
            zzsy.setVisibility(View.VISIBLE);
            LinearLayout sygx = (LinearLayout) findViewById(R.id.story_sygx);
            sygx.setVisibility(View.VISIBLE);
            LinearLayout yxzs = (LinearLayout) findViewById(R.id.story_yxzs);
            yxzs.setVisibility(View.VISIBLE);
            LinearLayout zlgs = (LinearLayout) findViewById(R.id.story_zlgs);
            zlgs.setVisibility(View.VISIBLE);
        } else {
            ImageView optPhone = (ImageView) findViewById(R.id.card_opt_phone);
            optPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL dials at once, using whatever number is currently shown in
                    // userPhone.
                    Intent intent = new Intent(
                            Intent.ACTION_CALL,
                            Uri.parse("tel:" + userPhone.getText()));
                    activity.startActivity(intent);
                }
            });

            ImageView optSms = (ImageView) findViewById(R.id.card_opt_sms);
            optSms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse("smsto:" + userPhone.getText()));
                    startActivity(intent);
                }
            });
        }

        // The delete icon of a row is wired only after that row is tapped, so deletion takes a tap
        // on the row and then on its icon; the captured position is what gets deleted.
        sygxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    ImageView itemDel = (ImageView) view.findViewById(R.id.item_del);
                    itemDel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delSygxAsy(position);
                        }
                    });

            }
        });

        // Adapters must exist before loadData, which notifies them and measures their rows.
        sygxAdapter = new SygxAdapter(activity, relations,isOwner);
        sygxList.setAdapter(sygxAdapter);

        yxzsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                ImageView itemDel = (ImageView) view.findViewById(R.id.item_del);
                itemDel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delYxzsAsy(position);
                    }
                });
            }
        });

        yxzsAdapter = new YxzsAdapter(activity, affects,isOwner);
        yxzsList.setAdapter(yxzsAdapter);

        // Fills the sections and lists, then builds the share image URL from the same reply.
        loadData();
        initShareImg();
    }


    /**
     * Dispatches on the clicked view's id; request codes 100–104 match the result codes that
     * StoryEditActivity sets for each tag.
     */
    public void itemOnclick(View v) throws Exception {
        switch (v.getId()) {
            case R.id.story_grjj:
                intent = new Intent(activity, StoryEditActivity.class);
                intent.putExtra("editTag", "GRJJ");
                intent.putExtra("editText", sotryGrjj.getText());
                startActivityForResult(intent, 100);

                break;
            case R.id.story_zzsy:
                intent = new Intent(activity, StoryEditActivity.class);
                intent.putExtra("editTag", "ZZSY");
                intent.putExtra("editText", sotryZzsy.getText());
                startActivityForResult(intent, 101);

                break;
            case R.id.story_sygx:
                intent = new Intent(activity, StoryEditActivity.class);
                intent.putExtra("editTag", "SYGX");

                // SYGX and YXZS pass no text because each save adds a new entry instead of editing
                // an existing one.
                startActivityForResult(intent, 102);

                break;
            case R.id.story_yxzs:
                intent = new Intent(activity, StoryEditActivity.class);
                intent.putExtra("editTag", "YXZS");

                startActivityForResult(intent, 103);

                break;
            case R.id.story_zlgs:
                intent = new Intent(activity, StoryEditActivity.class);
                intent.putExtra("editTag", "ZLGS");
                intent.putExtra("editText", sotryZlgs.getText());
                startActivityForResult(intent, 104);

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back-navigation returns RESULT_CANCELED and is ignored; a successful save returns the
        // request code's value, so data carries "editValue".
        if (resultCode != RESULT_CANCELED) {
            String editValue = data.getStringExtra("editValue");
            switch (requestCode) {
                case 100:
                    sotryGrjj.setText(editValue);
                    break;
                case 101:
                    sotryZzsy.setText(editValue);
                    break;
                case 102:
                    // The server's map for the new entry is appended at the end of the list, and
                    // the list is then resized to fit.
                    Map sygx = (Map) data.getSerializableExtra("map");
                    relations.add(sygx);
                    sygxAdapter.notifyDataSetChanged();
                    getTotalHeightofListView(sygxList);
                    break;
                case 103:
                    Map yxzs = (Map) data.getSerializableExtra("map");
                    affects.add(yxzs);
                    yxzsAdapter.notifyDataSetChanged();
                    getTotalHeightofListView(yxzsList);
                    break;
                case 104:
                    sotryZlgs.setText(editValue);
                    break;
            }

        }
    }

    private void loadDataAsy() {
        String url = "/myData/myStory";
        RequestParams params = new RequestParams();
        params.add("userId", userId);
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    resInfo = ProtocolHelper.parserRes(
                            new String(bytes));

                    // Only a success reply of "0" builds the card; otherwise the interim layout
                    // stays and the server message is shown.
                    if (resInfo.getSuccess().equals("0")) {
                        initView();
                    } else {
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

    /**
     * Deletes the relation at the given index using its "busiId"; the row is removed locally only
     * after the server confirms.
     */
    private void delSygxAsy(final int postion) {
        String url = "/myData/deleteBusiRela";
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            params.add("busiId", (String) relations.get(postion).get("busiId"));
            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(
                                new String(bytes));

                        if (resInfo.getSuccess().equals("0")) {
                            // Removes by index, so the list must not have been reordered or
                            // shortened since the tap; the index is the one captured when the row
                            // was tapped.
                            relations.remove(postion);
                            sygxAdapter.notifyDataSetChanged();

                            getTotalHeightofListView(sygxList);
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Same flow as delSygxAsy for influence entries, keyed by "affectId" and posted to
     * "/myData/deleteAffectNum".
     */
    private void delYxzsAsy(final int postion) {
        String url = "/myData/deleteAffectNum";
        if (!NetWorkTools.isNetAvailable(activity)) {
            Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
        } else {
            RequestParams params = new RequestParams();
            params.add("affectId", (String) affects.get(postion).get("affectId"));
            HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    try {
                        ResponseObject resInfo = ProtocolHelper.parserRes(
                                new String(bytes));

                        if (resInfo.getSuccess().equals("0")) {
                            // Index removal after server confirmation, followed by an adapter
                            // refresh and a resize.
                            affects.remove(postion);
                            yxzsAdapter.notifyDataSetChanged();

                            getTotalHeightofListView(yxzsList);
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();

                        } else {
                            Toast.makeText(activity, resInfo.getMsg(), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(activity, R.string.net_work_error_msg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Appends the reply's lists to the existing ones rather than replacing them; a null or empty
     * list leaves its list unchanged, but the resize still runs.
     */
    public void loadData() {
        String myStory = resInfo.getString("myStory");
        String majorCareer = resInfo.getString("majorCareer");
        String strategyStory = resInfo.getString("strategyStory");
        // Each list entry is a raw Map; delete handlers read "busiId" and "affectId" from these
        // maps.
        ArrayList<Map> relationList = (ArrayList<Map>) resInfo.getData().get("relationList");
        if (relationList != null && relationList.size() > 0) {
            relations.addAll(relationList);
        }

        sygxAdapter.notifyDataSetChanged();
        getTotalHeightofListView(sygxList);

        ArrayList<Map> affectList = (ArrayList<Map>) resInfo.getData().get("affectList");
        if (affectList != null && affectList.size() > 0) {
            affects.addAll(affectList);
        }

        yxzsAdapter.notifyDataSetChanged();
        getTotalHeightofListView(yxzsList);

        sotryGrjj.setText(myStory);
        sotryZzsy.setText(majorCareer);
        sotryZlgs.setText(strategyStory);
    }

    // Sizes the list to the sum of its item heights so it can sit inside a scrolling parent
    public static void getTotalHeightofListView(ListView listView) {
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View mView = mAdapter.getView(i, null, listView);
                // UNSPECIFIED lets each row report its natural height without a width constraint.
                mView.measure(
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                totalHeight += mView.getMeasuredHeight();
                Log.w("HEIGHT" + i, String.valueOf(totalHeight));
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            // Adds dividers only between rows, e.g. 3 rows of 60px with a 2px divider give 180 +
            // 2×2 = 184; 0 rows give 0 because the max clamps −1 to 0.
            params.height = totalHeight
                    + (listView.getDividerHeight() * Math.max(mAdapter.getCount() - 1, 0));
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Uses the same prefix rule as the header photo, so the shared image matches the avatar shown.
     */
    private void initShareImg(){
        String headUrl = resInfo.getString("manPhoto");
        if (!headUrl.contains("http://wx.")) {
            headUrl = ReadProperties.getPropertyByStr("server.url.img") + headUrl;
        }
        shareImg = headUrl;
    }

    /**
     * Configures the UMeng controller each time it is called: the text is the publisher's name
     * plus a fixed suffix, plus an image, a card link and four platforms, and then the share panel
     * opens.
     */
    private void navShare() {
        final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

        // 设置分享内容
        mController.setShareContent(resInfo.getString("publishMan") + "的微名片");
        // 设置分享图片
        if(shareImg != null){
            // Falls back to the bundled default image when no photo URL was built.
            mController.setShareMedia(new UMImage(activity, shareImg));
        }else{
            mController.setShareMedia(new UMImage(activity, R.mipmap.share_default));
        }

        // The link points to the web version of this user's card, identified by userId.
        String targerUrl = ReadProperties.getPropertyByStr("server.url.wap") + "/wap/nameCard?userId=" + userId;

        // Only WeChat, WeChat Moments, SMS and email are offered in the panel.
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        // 添加微信平台
        UMWXHandler wxHandler = new UMWXHandler(activity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // Each handler is registered with the SDK so that its platform in the panel can carry out
        // the share.
        wxHandler.addToSocialSDK();

        //支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxCircleHandler.setTitle(resInfo.getString("publishMan") + "的微名片");
        // setToCircle(true) routes this handler to Moments rather than to a chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        //分享链接
        wxHandler.setTargetUrl(targerUrl);
        wxCircleHandler.setTargetUrl(targerUrl);

        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();

        // 添加email平台
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();

        // The second argument is passed as false to openShare.
        mController.openShare(activity, false);
    }
}
