// Stand-in for the Umeng share SDK's UMImage: the share image, an address or a resource (a resource has no address).
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;

    public UMImage(Context context, String url) {
        this.url = url;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
    }

    public String getUrl() {
        return url;
    }
}
