/*
 * Returns the running app's own versionName from the PackageManager, or "" when the lookup throws.
 */
package com.milavio.cgwl.utils;

import android.content.Context;

public class CurrentVersion {

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
