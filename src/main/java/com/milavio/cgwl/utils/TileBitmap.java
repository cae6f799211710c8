package com.milavio.cgwl.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A picked picture for the publishing forms' 130 px photo tiles.
 */
public class TileBitmap {

    /** Decodes the file near the tile size (the upload reads the file itself); null for no path or no picture. */
    public static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = Math.max(1, Math.min(options.outWidth, options.outHeight) / 130);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
