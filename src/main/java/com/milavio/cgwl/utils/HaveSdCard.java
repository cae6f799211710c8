/*
 * Tells whether external storage is mounted with read and write access.
 */
package com.milavio.cgwl.utils;

import android.os.Environment;

public class HaveSdCard {

    public static boolean hasSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
