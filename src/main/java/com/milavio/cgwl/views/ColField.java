package com.milavio.cgwl.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The college detail's field: the same label over content as ProField.
 */
public class ColField extends ProField {

    public ColField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
