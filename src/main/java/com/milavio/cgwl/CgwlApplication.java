package com.milavio.cgwl;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.loopj.android.http.PersistentCookieStore;
import com.milavio.cgwl.http.HttpUtil;
import com.milavio.cgwl.http.ProtocolHelper;
import com.milavio.cgwl.pojo.ResponseObject;
import com.milavio.cgwl.utils.Cache;

/**
 * Restores the saved login into Cache.userinfo before any activity starts, then sets up the shared
 * ImageLoader that every image in the app is shown through.
 */
public class CgwlApplication  extends  Application{

    @Override
    public void onCreate(){
        super.onCreate();
        // The session cookie is kept with the saved login, so a restarted app is still the same user to the server.
        HttpUtil.setCookieStore(new PersistentCookieStore(this));

        // A saved login that cannot be read is skipped, and the ImageLoader is set up all the same.
        try {
            this.initUser();
        }catch(Exception e){
            e.printStackTrace();
        }
        this.initImageLoader(getApplicationContext());
    }

    public void initUser() throws Exception{
        // An empty string means no user was saved. Cache.userinfo is then left untouched, and
        // LaunchActivity sees no user id and routes to login.
        String resInfoStr = getSharedPreferences("CGWL", MODE_PRIVATE).getString("SAVE_SETTING_USER", "");
        if(!resInfoStr.equals("")){
            ResponseObject resInfo = ProtocolHelper.parserRes(resInfoStr);
            Cache.userinfo.setUserId(resInfo.getString("userId"));
            Cache.userinfo.setUserName(resInfo.getString("userName"));
            Cache.userinfo.setManPhoto(resInfo.getString("manPhoto"));
            Cache.userinfo.setNickname(resInfo.getString("nickname"));
            Cache.userinfo.setUserTel(resInfo.getString("userTel"));
            Cache.userinfo.setUserSex(resInfo.getString("userSex"));
            Cache.userinfo.setMyStory(resInfo.getString("myStory"));
            Cache.userinfo.setUserAddr(resInfo.getString("userAddr"));
            Cache.userinfo.setUserQq(resInfo.getString("userQq"));
            Cache.userinfo.setUserEmail(resInfo.getString("userEmail"));
            Cache.userinfo.setPersonTagNames(resInfo.getString("personTagNames"));
            Cache.userinfo.setOrgName(resInfo.getString("orgName"));
            Cache.userinfo.setAreaName(resInfo.getString("areaName"));
            Cache.userinfo.setOrgTrade(resInfo.getString("orgTrade"));
            Cache.userinfo.setOrgDesc(resInfo.getString("orgDesc"));
            Cache.userinfo.setOrgNetAddr(resInfo.getString("orgNetAddr"));
            Cache.userinfo.setOrgEmail(resInfo.getString("orgEmail"));
        }
    }

    public void initImageLoader(Context context){
        ImageLoaderConfiguration.Builder config=new ImageLoaderConfiguration.Builder(context);
        // NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI.
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50*1024*1024); // 50 MiB
        // LIFO makes the most recently requested images load first.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs();
        ImageLoader.getInstance().init(config.build());
    }

}
