/*
 * Adapts an array to the wheel's item interface: a null array counts as empty, and any index out
 * of range or any null entry gives an empty string.
 */
package com.milavio.cgwl.views.wheel.adapter;

import android.content.Context;

/**
 * Shows items[i].toString() for each entry of the array.
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private Context context;
    private T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public CharSequence getItemText(int index) {
        if (index < 0 || index >= getItemsCount() || items[index] == null) {
            return "";
        }
        return items[index].toString();
    }
}
