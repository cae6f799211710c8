/*
 * Builds a vertical pair of text views in code: a grey 14 sp label above darker 15 sp content.
 */
package com.milavio.cgwl.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A label over its content text.
 */
public class ProField extends LinearLayout {

    private TextView laber;
    private TextView content;

    public ProField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 12 dp in pixels: padding all round, and half of it between label and content.
        int p = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(p, p, p, p);
        laber = new TextView(context);
        laber.setTextColor(Color.parseColor("#666666"));
        laber.setTextSize(14);
        content = new TextView(context);
        content.setTextColor(Color.parseColor("#333333"));
        content.setTextSize(15);
        content.setPadding(0, p / 2, 0, 0);
        addView(laber);
        addView(content);
    }

    public void setLaber(String text) {
        laber.setText(text == null ? "" : text);
    }

    public void setContent(String text) {
        // Null is shown as empty text.
        content.setText(text == null ? "" : text);
    }
}
