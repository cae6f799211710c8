// Stand-in for the Umeng share SDK's UMSocialService: openShare opens Android's share chooser with the content,
// the link of the WeChat handler registered last and the image address; that handler's title is the subject.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.weixin.controller.UMWXHandler;

public class UMSocialService {

    private final Config config = new Config();
    private String content;
    private UMImage media;

    UMSocialService() {
    }

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setShareMedia(UMImage media) {
        this.media = media;
    }

    public Config getConfig() {
        return config;
    }

    public void openShare(Activity activity, boolean requireLogin) {
        UMWXHandler wx = UMWXHandler.getRegistered();
        StringBuilder text = new StringBuilder(content == null ? "" : content);
        if (wx != null && wx.getTargetUrl() != null) {
            text.append('\n').append(wx.getTargetUrl());
        }
        if (media != null && media.getUrl() != null) {
            text.append('\n').append(media.getUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (wx != null && wx.getTitle() != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, wx.getTitle());
        }
        activity.startActivity(Intent.createChooser(send, "分享"));
    }

    public static class Config {

        // The system chooser lists every app that takes text, so the platforms are only accepted.
        public void setPlatforms(SHARE_MEDIA... platforms) {
        }
    }
}
