package com.briletro.print.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns bitmaps into printer image data, one bit a dot, set for a dark pixel.
 */
public class PrintImageUtils {

    /** GS v 0: normal mode, width in bytes, height in dots, then the rows. */
    public static byte[] parseBmpToByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (rowBytes & 0xFF);
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) (height >> 8);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * One FS q bitmap: width in bytes and height in bytes (8 dots each), then the columns from
     * left to right, each from top to bottom.
     */
    public static byte[] parseBmpToNvByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int xBytes = (width + 7) / 8;
        int yBytes = (height + 7) / 8;
        byte[] data = new byte[4 + xBytes * 8 * yBytes];
        data[0] = (byte) (xBytes & 0xFF);
        data[1] = (byte) (xBytes >> 8);
        data[2] = (byte) (yBytes & 0xFF);
        data[3] = (byte) (yBytes >> 8);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    data[4 + x * yBytes + y / 8] |= (byte) (0x80 >> (y % 8));
                }
            }
        }
        return data;
    }

    /** Opaque enough and darker than middle grey. */
    static boolean isDark(int pixel) {
        int gray = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
        return Color.alpha(pixel) >= 128 && gray < 128;
    }
}
