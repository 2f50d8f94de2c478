/*
 * Resizes a bitmap by handing it to CanvasUtils.bitmapReSize, which keeps each side at least one
 * pixel.
 */
package com.briletro.print.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

    public static Bitmap reSize(Bitmap bitmap, int width, int height) {
        return CanvasUtils.bitmapReSize(bitmap, width, height);
    }
}
