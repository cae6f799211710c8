/*
 * Builds the business home tab: a search bar, a banner pager and a grid of app entries. The grid
 * is filled at once from the menu response saved under "SAVE_SETTING_BUSMENU", if there is one,
 * and then /thirdApp/getList is requested. A successful reply fills the grid only when nothing was
 * cached, and it is always saved for the next time the view is built. Tapping an entry either
 * starts another app's activity by class name or opens BusWebActivity with that entry's map.
 */
package com.milavio.cgwl.activity.business;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.milavio.cgwl.R;
import com.milavio.cgwl.activity.main.MainActivity;
import com.milavio.cgwl.activity.search.SearchActivity;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.ReadProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;

public class BusFragment extends Fragment {

    /**
     * Set in onCreate and used as the Context for views, intents and SharedPreferences, so
     * onCreateView and the adapters depend on onCreate having run first.
     */
    private MainActivity activity;
    private LinearLayout navSearch;

    private View view;
    private ViewPager viewPager;
    private GridView gridView;

    private BannerAdapter adapter;
    /**
     * Gives both the page count of the banner (four) and the drawable shown on each page while its
     * server image loads; all four entries are the same image.
     */
    private int[] banner = {R.mipmap.bus_banner_1,R.mipmap.bus_banner_1,R.mipmap.bus_banner_1,R.mipmap.bus_banner_1};

    /**
     * Starts empty and is replaced, not appended to, when the cached or downloaded list is parsed;
     * ItemAdapter reads it directly.
     */
    private ArrayList<Map<String,String>> menuItem = new ArrayList<Map<String,String>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casting means this fragment can only be attached to MainActivity; any other host throws
        // ClassCastException.
        activity = (MainActivity)getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bus_home, null);

        try {

            navSearch = (LinearLayout) view.findViewById(R.id.nav_search);
            navSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    activity.startActivity(intent);
                }
            });

            //广告
            RelativeLayout bnnerView = (RelativeLayout) view.findViewById(R.id.banner_view);
            // The banner height is fixed at 260 pixels, whatever the screen density.
            bnnerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 260));
            viewPager = (ViewPager) view.findViewById(R.id.banner);
            viewPager.setAdapter(new BannerAdapter());

            //应用列表
            gridView = (GridView) view.findViewById(R.id.gridView);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Map map = menuItem.get(position);
                    // An addrOrApp of "1" marks an installed app to launch; any other value is
                    // treated as a web entry.
                    if(((String)map.get("addrOrApp")).equals("1")){
                        String entrance = (String)map.get("androidPackage");
                        if(entrance !=null && !entrance.equals("")) {
                            Intent intent = new Intent();
                            // Everything before the last dot is taken as the package, e.g.
                            // "com.example.app.MainActivity" gives package "com.example.app" and
                            // that full class name, so this only works when the class lives
                            // directly under its app's package.
                            intent.setClassName(entrance.substring(0, entrance.lastIndexOf(".")), entrance);
                            startActivity(intent);
                        }
                    }else{
                        Intent intent = new Intent(activity, BusWebActivity.class);
                        Bundle bundle = new Bundle();
                        // The whole entry map is passed to BusWebActivity under the key "MAP".
                        bundle.putSerializable("MAP",(Serializable)map);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });

            String resInfoStr = activity.getSharedPreferences("CGWL", Context.MODE_PRIVATE).getString("SAVE_SETTING_BUSMENU", "");
            if(!resInfoStr.equals("")){
                // The saved text is the full earlier server response, so it is parsed the same way
                // as a fresh one and its "list" field becomes the menu.
                menuItem = (ArrayList<Map<String, String>>)ProtocolHelper.parserRes(resInfoStr).getList("list");
                gridView.setAdapter(new ItemAdapter());
            }

            new Thread() {
                @Override
                public void run() {
                    super.run();
                    loadDataAsy();
                }
            }.run();

        }catch(Exception e){
            e.printStackTrace();
        }
        return view;
    }

    private void loadDataAsy(){

        RequestParams params = new RequestParams();

        HttpUtil.post("/thirdApp/getList", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    ResponseObject resInfo = ProtocolHelper.parserRes(new String(bytes));
                    // A success value of "0" is the only case handled; any other value and any
                    // network failure leave the grid as it is.
                    if (resInfo.getSuccess().equals("0")) {
                        // When the cached menu is already on screen, the new response is only
                        // stored, so it appears the next time this view is created rather than
                        // now.
                        if(menuItem !=null && menuItem.size() >0){
                            savaInitParams(new String(bytes));
                        }else{
                            menuItem = (ArrayList<Map<String, String>>)resInfo.getList("list");
                            gridView.setAdapter(new ItemAdapter());
                            savaInitParams(new String(bytes));
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            }
        });
    }

    private class BannerAdapter extends PagerAdapter{

        private ImageLoader imageLoader = ImageLoader.getInstance();

        public BannerAdapter() { }
        public int getCount() {
            return banner.length;
        }

        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so a page matches its
            // key by identity.
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same ImageView that instantiateItem added, so pages that scroll out of
            // range do not stay in the container.
            container.removeView((View) object);
        }

        public Object instantiateItem(ViewGroup container, final int position) {
            final ImageView iv = new ImageView(activity);

            // Page 0 loads server.url + "/banner/android/bus_banner_1.jpg", so page numbers on the
            // server start at 1.
            String url = ReadProperties.getPropertyByStr("server.url") + "/banner/android/bus_banner_"+(position+1)+".jpg";

            // The image is loaded without binding it to a view; the listener puts the result on iv
            // itself, and if loading fails the placeholder simply stays.
            imageLoader.loadImage(url,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The local banner drawable shows until the download finishes.
                    iv.setBackgroundResource(banner[position]);
                }
                @Override
                public void onLoadingFailed(String imageUri, View view,  FailReason failReason) {

                }
                @Override
                public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
                    // Replaces the placeholder with the downloaded image.
                    iv.setBackground(new BitmapDrawable(loadedImage));
                }
                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
            container.addView(iv);
            return iv;
        }
    }

    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reads menuItem each time, so after menuItem is replaced a new adapter is set to show
            // the new list.
            return menuItem.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String,String> map = menuItem.get(position);
            // A new row is inflated on every call and convertView is ignored, so no view is
            // reused.
            View itemView = LayoutInflater.from(activity).inflate(R.layout.bus_home_item, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);

            // The icon arrives as Base64 text in "appIcon" and is decoded into image bytes before
            // BitmapFactory turns it into a bitmap.
            byte[] bitmapArray = Base64.decode(map.get("appIcon"),Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
            // setBackground needs API 16, which is why getView is marked for Jelly Bean.
            icon.setBackground(new BitmapDrawable(bitmap));

            TextView title = (TextView) itemView.findViewById(R.id.title);
            title.setText(map.get("appName"));

            return itemView;
        }
    }


    /**
     * Overwrites any earlier saved menu; commit writes it to storage before returning.
     */
    public void savaInitParams(String value){
        SharedPreferences settings = activity.getSharedPreferences("CGWL", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("SAVE_SETTING_BUSMENU", value);
        edit.commit();
    }


    /**
     * Clears the saved menu, so the next onCreateView starts with an empty grid until the server
     * answers.
     */
    public void removeInitParams() {
        SharedPreferences settings = activity.getSharedPreferences("CGWL", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove("SAVE_SETTING_BUSMENU");
        edit.commit();
    }


}
