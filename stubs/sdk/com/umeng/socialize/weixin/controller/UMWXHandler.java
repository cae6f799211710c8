// Stand-in for the Umeng share SDK's UMWXHandler: a WeChat share target; the one registered last gives
// UMSocialService.openShare its link and title, read when the chooser opens.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

public class UMWXHandler {

    private static UMWXHandler registered;
    private String title;
    private String targetUrl;

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public static UMWXHandler getRegistered() {
        return registered;
    }

    public void addToSocialSDK() {
        registered = this;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    // Chat or Moments makes no difference to the system chooser.
    public void setToCircle(boolean toCircle) {
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }
}
