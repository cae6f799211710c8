/*
 * Rebuilds its children on each setUrls call: up to max ImageViews, or CircleImageViews in heads
 * mode, each loaded from a URL by Universal Image Loader. onMeasure splits the row width into max
 * equal slots and measures every child as a square inside its slot, with a gap on all sides. max
 * is used by both methods, so it decides the slot size even when there are fewer pictures than
 * slots.
 */
package com.milavio.cgwl.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milavio.cgwl.utils.ReadProperties;
import com.milavio.cgwl.utils.StringUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * A row of at most max square pictures. Elements are maps with "PATH" (relative to
 * server.url.img), or in heads mode {userId, userName, manPhoto}.
 */
public class PhotoView extends LinearLayout {

    private int max = 3;
    private int gap;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBaselineAligned(false);
        // Margin on each side of a child, 3 dp in pixels.
        gap = (int) (3 * getResources().getDisplayMetrics().density);
    }

    public void setUrls(List urls) {
        setUrls(urls, 3, false);
    }

    public void setUrls(List urls, int max) {
        setUrls(urls, max, false);
    }

    public void setUrls(List urls, int max, boolean heads) {
        removeAllViews();
        // A max of zero or less falls back to 3.
        this.max = max > 0 ? max : 3;
        if (urls == null) {
            return;
        }
        String imgUrl = ReadProperties.getPropertyByStr("server.url.img");
        for (int i = 0; i < urls.size() && i < this.max; i++) {
            Map map = (Map) urls.get(i);
            String url;
            ImageView iv;
            if (heads) {
                url = StringUtils.toString(map.get("manPhoto"));
                // A head photo whose value contains that prefix is used as a full URL; any other
                // value is taken as relative to server.url.img, so a missing manPhoto loads the
                // base URL alone.
                if (!url.contains("http://wx.")) {
                    url = imgUrl + url;
                }
                iv = new CircleImageView(getContext(), null);
            } else {
                url = imgUrl + StringUtils.toString(map.get("PATH"));
                iv = new ImageView(getContext());
            }
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 0x0 params, because onMeasure measures every child exactly.
            LayoutParams lp = new LayoutParams(0, 0);
            lp.setMargins(gap, gap, gap, gap);
            addView(iv, lp);
            ImageLoader.getInstance().displayImage(url, iv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The slot is the content width divided by max. Example: 360 px wide, no padding, max 3,
        // density 2: slot 120, gap 6, square side 120 - 12 = 108. An unspecified width gives 80 dp
        // slots.
        int slot = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? (int) (80 * getResources().getDisplayMetrics().density)
                : (width - getPaddingLeft() - getPaddingRight()) / max;
        int side = Math.max(slot - 2 * gap, 0);
        int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(spec, spec);
        }
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = slot * max + getPaddingLeft() + getPaddingRight();
        }
        // One slot tall plus padding, or 0 with no children, unless the parent's spec forces a
        // height.
        int height = getChildCount() > 0 ? slot + getPaddingTop() + getPaddingBottom() : 0;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }
}
