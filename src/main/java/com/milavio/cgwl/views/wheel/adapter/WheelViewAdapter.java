package com.milavio.cgwl.views.wheel.adapter;

/**
 * The items a WheelView shows.
 */
public interface WheelViewAdapter {
    int getItemsCount();

    CharSequence getItemText(int index);
}
