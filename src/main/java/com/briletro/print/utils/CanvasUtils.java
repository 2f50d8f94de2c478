package com.briletro.print.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Collections;

/**
 * Draws the label canvas: codes from ZXing, views rendered to bitmaps, dots to screen pixels.
 */
public class CanvasUtils {

    /** Printer dots to view pixels at the screen's density. */
    public static int num(int dots) {
        return Math.round(dots * Resources.getSystem().getDisplayMetrics().density);
    }

    /** A barcode of that size, its text drawn under it unless showTextCode is 0; null if it can't be encoded. */
    public static Bitmap createBarCode(String contents, BarcodeFormat format, int width, int height, int showTextCode) {
        try {
            BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height,
                    Collections.singletonMap(EncodeHintType.MARGIN, 0));
            Bitmap bars = toBitmap(matrix);
            if (showTextCode == 0) return bars;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(Math.max(12, height / 5f));
            paint.setTextAlign(Paint.Align.CENTER);
            int textHeight = (int) Math.ceil(paint.getFontSpacing());
            Bitmap withText = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + textHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(withText);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bars, 0, 0, null);
            canvas.drawText(contents, bars.getWidth() / 2f, bars.getHeight() - paint.ascent(), paint);
            return withText;
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    /** A square QR code of that side; null if it can't be encoded. */
    public static Bitmap createQrCode(String contents, int length) {
        return createBarCode(contents, BarcodeFormat.QR_CODE, length, length, 0);
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap bitmapReSize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, width), Math.max(1, height), true);
    }

    /** Lays the view out at its own layout size and draws it. */
    public static Bitmap view2Bitmap(View view) {
        int width = view.getLayoutParams().width;
        int height = view.getLayoutParams().height;
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Turned half round when invert is set, for labels that come out upside down. */
    public static Bitmap rotateBitmap(boolean invert, Bitmap bitmap) {
        if (!invert) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Pure black and white; with inverse set, dark pixels become white and light ones black. */
    public static Bitmap threshold(Bitmap bitmap, boolean inverse) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = PrintImageUtils.isDark(pixels[i]) != inverse ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
