package com.milavio.cgwl.utils;

import android.webkit.MimeTypeMap;

public class MimeTypeHelper {

    // The MIME type of a file by its extension, "*/*" when it is unknown.
    public static String getMIMEType(String filePath) {
        String ext = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
        if (ext.equals("apk")) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type == null ? "*/*" : type;
    }
}
