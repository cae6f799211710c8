/*
 * Builds the card home tab inside MainActivity. It inflates the layout, fills in the user's name,
 * organisation and phone from the shared Cache.userinfo, and sends taps on the search bar, the
 * banner and four menu entries to other activities. One shared click listener picks the target by
 * view id and reuses a single intent field. The head image is loaded in onResume, so it is
 * requested again every time the fragment returns to the foreground. onCreate must store the host
 * activity first, because both listeners build their intents from it.
 */
package com.milavio.cgwl.activity.card;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.utils.Cache;
import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.views.CircleImageView;

public class CardFragment extends Fragment {

    /**
     * Set in onCreate by casting the host, so attaching this fragment to any activity other than
     * MainActivity throws ClassCastException there.
     */
    private MainActivity activity;
    private View view,banner;
    /**
     * Shared by every branch of onClickListener; each branch overwrites it before starting its
     * activity.
     */
    private Intent intent;

    private TextView navTitle;
    private LinearLayout navSearch;

    private CircleImageView userHead;
    private TextView userName;
    private TextView userOrg;
    private TextView userPhone;
    private View userInfo,myPublish,myOrg,accSet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Any exception during binding, such as a null Cache.userinfo, is printed and swallowed,
        // so the returned view may be only partly wired, or null if inflation itself threw.
        try {
            // Inflated with a null root, so the root's XML layout params are not resolved against
            // container.
            view = inflater.inflate(R.layout.card_home, null);

            //标题
            navTitle = (TextView) view.findViewById(R.id.nav_title);
            navTitle.setText("名片SHOW");
            //搜索
            navSearch = (LinearLayout) view.findViewById(R.id.nav_search);
            navSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity,SearchActivity.class);
                    activity.startActivity(intent);
                }
            });

            //跳转到我的故事
            banner = view.findViewById(R.id.banner);
            // The banner shares the menu listener; its branch is the only one that passes data,
            // the cached user id as the USERID extra.
            banner.setOnClickListener(onClickListener);

            //用户信息
            userHead = (CircleImageView) view.findViewById(R.id.user_head);

            userName = (TextView) view.findViewById(R.id.user_name);
            userName.setText(Cache.userinfo.getUserName());
            userOrg = (TextView) view.findViewById(R.id.user_org);
            userOrg.setText(Cache.userinfo.getOrgName());

            userPhone = (TextView) view.findViewById(R.id.user_phone);
            userPhone.setText(Cache.userinfo.getUserTel());

            //菜单列表
            userInfo = view.findViewById(R.id.card_icon_gr);
            userInfo.setOnClickListener(onClickListener);

            myPublish = view.findViewById(R.id.card_icon_fb);
            myPublish.setOnClickListener(onClickListener);

            myOrg = view.findViewById(R.id.card_icon_zz);
            myOrg.setOnClickListener(onClickListener);

            accSet = view.findViewById(R.id.card_icon_zh);
            accSet.setOnClickListener(onClickListener);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * As a field initializer it is assigned at construction, before onCreateView attaches it to
     * the views; ids with no matching case do nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.banner :
                    intent = new Intent(activity,StoryListActivity.class);
                    intent.putExtra("USERID",Cache.userinfo.getUserId());
                    startActivity(intent);
                    break;
                case R.id.card_icon_gr:
                    intent = new Intent(activity,UserInfoActivity.class);
                    startActivity(intent);
                    break;
                case R.id.card_icon_fb:
                    intent = new Intent(activity,MyPublishActivity.class);
                    startActivity(intent);
                    break;
                case R.id.card_icon_zz:
                    intent = new Intent(activity,UserOrgAcitivity.class);
                    startActivity(intent);
                    break;
                case R.id.card_icon_zh:
                    intent = new Intent(activity,SetActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        ImageLoader imageLoader = ImageLoader.getInstance();
        String headUrl = Cache.userinfo.getManPhoto();
        if(!headUrl.contains("http://wx.")){
            headUrl = ReadProperties.getPropertyByStr("server.url.img")+headUrl;
        }
        // userHead is assigned in onCreateView, which runs before onResume.
        imageLoader.displayImage(headUrl,userHead);
    }
}
