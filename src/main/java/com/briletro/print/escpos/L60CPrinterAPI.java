/*
 * Wraps a shared PrinterAPI connection in an app-wide singleton and turns its raw results into
 * small codes: 1 for a completed write, -3 when sending fails, -4 when reading fails, -5 for a
 * reply it cannot map, and -9 when an exception is caught. Each status query sends a fixed
 * command, reads a short reply through writeToReadPrintByte, and maps whole bytes or bit masks to
 * codes. The canvas methods need canvasSize to run first, because it creates the offscreen
 * RelativeLayout they add views to. canvasPrinter then renders that layout to a bitmap and prints
 * it on a background thread. The label methods build text commands and send them through
 * escPrintText.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.utils.BitmapUtils;
import com.briletro.print.utils.CanvasUtils;
import com.briletro.print.utils.PrintImageUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class L60CPrinterAPI {
    /**
     * Static and assigned from PrinterAPI.getInstance in the constructor; every public method
     * forwards to it.
     */
    private static volatile PrinterAPI mPrinterAPI;
    private volatile Context mContext;
    private static volatile L60CPrinterAPI mL60CPrinterAPI;
    /**
     * Canvas root created by canvasSize; canvasText, canvasBar and the bitmap methods add children
     * to it, so canvasSize has to be called before any of them.
     */
    private RelativeLayout relativeLayout;
    /**
     * Kept in the units passed to canvasSize and multiplied by 8 when canvasPrinter resizes the
     * rendered image.
     */
    private int canvasWidth, canvasHeight;
    /**
     * Set by canvasSize and cleared by canvasPrinter, so each canvas can be printed only once.
     */
    private Boolean isCanvasStart = false;

    private L60CPrinterAPI(Context context) {
        mPrinterAPI = PrinterAPI.getInstance();
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; only the first
     * call's context is kept, and later calls return the existing instance and ignore their
     * argument.
     */
    public static L60CPrinterAPI getInstance(Context context) {
        if (mL60CPrinterAPI == null) {
            synchronized (L60CPrinterAPI.class) {
                if (mL60CPrinterAPI == null) {
                    mL60CPrinterAPI = new L60CPrinterAPI(context);
                }
            }
        }
        return mL60CPrinterAPI;
    }


    public synchronized int connect(InterfaceAPI ioApi) {
        return mPrinterAPI.connect(ioApi);
    }


    public synchronized int disconnect() {
        return mPrinterAPI.disconnect();
    }


    public synchronized Boolean isConnect() {
        return mPrinterAPI.isConnect();

    }

    /**
     * PrinterAPI's 0 becomes 1 and any other result becomes -3.
     */
    public int writePrintByte(byte[] writeData) {
        int writeRetValue = mPrinterAPI.sendOrder(writeData);
        return writeRetValue == 0 ? 1 : -3;
    }

    /**
     * Returns -3 if the write fails, -4 if readIO reports a negative value, and otherwise readIO's
     * own result, which getCmdType treats as the count of bytes read; readIO gets the whole buffer
     * from offset 0 and a timeout argument of 1000.
     */
    public int writeToReadPrintByte(byte[] writeData, byte[] readData) {
        int writeRetValue = mPrinterAPI.sendOrder(writeData);
        if (writeRetValue != 0) return -3;
        int readRetValue = mPrinterAPI.readIO(readData, 0, readData.length, 1000);
        if (readRetValue < 0) return -4;
        return readRetValue;
    }


    /**
     * A negative code from the exchange is passed through; otherwise the single reply byte 0 gives
     * 5, 1 gives 4, and anything else gives -5.
     */
    public int getTakePaperState() {
        final byte[] cmdByte = {0x10, 0x04, 0x11};
        byte[] readByte = new byte[1];
        int retValue = writeToReadPrintByte(cmdByte, readByte);
        if (retValue < 0) return retValue;
        switch (readByte[0]) {
            case 0:
                return 5;
            case 1:
                return 4;
            default:
                return -5;
        }
    }

    public int getGapState() {
        final byte[] cmdByte = {0x10, 0x04, 0x06};
        byte[] readByte = new byte[1];
        int retValue = writeToReadPrintByte(cmdByte, readByte);
        if (retValue < 0) return retValue;
        // Only the reply bytes 18 and 22 are recognised, giving 6 and 7; any other byte gives -5.
        switch (readByte[0]) {
            case 18:
                return 6;
            case 22:
                return 7;
            default:
                return -5;
        }
    }

    public int getBoxOpenState() {
        final byte[] cmdByte = {0x10, 0x04, 0x02};
        byte[] readByte = new byte[1];
        int retValue = writeToReadPrintByte(cmdByte, readByte);
        if (retValue < 0) return retValue;
        // Both bits of mask 18 (0x12) must be set or the reply is rejected; after that, bit value
        // 4 picks 9 over 8, so 0x12 gives 8 and 0x16 gives 9.
        if ((readByte[0] & 18) != 18) return -5;
        return (readByte[0] & 4) == 4 ? 9 : 8;
    }

    public int getLackPaperState() {
        final byte[] cmdByte = {0x10, 0x04, 0x04};
        byte[] readByte = new byte[1];
        int retValue = writeToReadPrintByte(cmdByte, readByte);
        if (retValue < 0) return retValue;
        if ((readByte[0] & 18) != 18) return -5;
        // Same validity mask as getBoxOpenState; both bits of 96 (0x60) must be set for 11, so
        // 0x32 gives 10 and 0x72 gives 11.
        return (readByte[0] & 96) == 96 ? 11 : 10;
    }

    public String getPrinterVersion() {
        return mPrinterAPI.getPrinterVersion();
    }

    public String getPrinterType() {
        return mPrinterAPI.getPrinterType();
    }

    public int getSwitch1Value() {
        return mPrinterAPI.getSwitch1Value();
    }

    public int getSwitch2Value() {
        return mPrinterAPI.getSwitch2Value();
    }

    public int setSwitchValue(int switchNo, int bitNo, Boolean isOn) {
        return mPrinterAPI.setSwitchValue(switchNo, bitNo, isOn);
    }


    public void resetPrinter() {
        mPrinterAPI.resetPrinter();
    }

    public void printGradient() {
        // Sends a fixed byte sequence; the result of writePrintByte is discarded.
        byte[] testPTH = {0x1b, (byte) 0xfd, (byte) 0xfe, 0x74, 0x65, 0x73, 0x74, 0x54, 0x50, 0x48};
        writePrintByte(testPTH);
    }

    public int getStatus() {
        return mPrinterAPI.getStatus();
    }

    public void init() {
        mPrinterAPI.init();
    }

    public int escPrintText(String msg) {
        // Defaults to GBK encoding with no feed.
        return escPrintText(msg, "GBK", false);
    }

    public int escPrintText(String msg, String charset, boolean isFeed) {
        try {
            // 0 from printString becomes 1 and anything else -3; an unsupported charset falls
            // through to -9.
            return mPrinterAPI.printString(msg, charset, isFeed) == 0 ? 1 : -3;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -9;
    }

    public int escPrintBarCode(int m, String msg) {
        // Uses fixed width 2, height 162 and HRI position 0.
        return escPrintBarCode(2, 162, 0, m, msg);
    }

    public int escPrintBarCode(int wide, int high, int hriPos, int codeType, String msg) {
        try {
            mPrinterAPI.setBarCodeWidth(wide);
            mPrinterAPI.setBarCodeHeight(high);
            // HRI positions outside 0..3 fall back to 0. The result of this write is not checked,
            // so only printBarCode decides the return value.
            if (hriPos < 0 || hriPos > 3) hriPos = 0;
            byte[] hriPosByte = {0X1D, 0x48, (byte) hriPos};
            writePrintByte(hriPosByte);
            return mPrinterAPI.printBarCode(codeType, msg.length(), msg) == 0 ? 1 : -3;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return -9;
    }

    public int escPrintQrCode(String msg, int size, boolean isCut) {
        try {
            // Catches any Exception, so every failure inside printQRCode is reported as -9.
            return mPrinterAPI.printQRCode(msg, size, isCut) == 0 ? 1 : -3;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9;
    }

    public int escPrintImage(Bitmap bitmap) {
        try {
            return mPrinterAPI.printRasterBitmap(bitmap) == 0 ? 1 : -3;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -9;
    }

    public int escPrintLabel(Bitmap bitmap, int labelWidthInch, int optimumPosition) {
        // printingWidth is labelWidthInch times 8, and the height keeps the bitmap's aspect ratio
        // using integer division; 40 with a 400x200 bitmap gives 320 and 200*320/400 = 160.
        int printingWidth = labelWidthInch * 8, printHeight = (bitmap.getHeight() * printingWidth) / bitmap.getWidth();
        return escPrintLabel(bitmap, printingWidth, printHeight, optimumPosition);
    }

    public int escPrintLabel(Bitmap bitmap, int printingWidth, int printHeight, int optimumPosition) {
        // Heights over 480 are rejected with -6 before anything is sent.
        if (printHeight > 480) return -6;
        // The image is shrunk by 16 on both axes, so 320x160 becomes 304x144.
        int resizeWidth = printingWidth - 16;
        int resizeHeight = printHeight - 16;
        try {
            Bitmap printBitmap = BitmapUtils.reSize(bitmap, resizeWidth, resizeHeight);
            // Offsets the image within a 480-wide span, plus optimumPosition; a 320 width with
            // offset 0 gives 160.
            int position = 480 - printingWidth + optimumPosition;
            int retValue = mPrinterAPI.init();
            if (retValue == 0) {
                // The margin is split into a low byte and a high byte, so 260 is sent as (4, 1).
                mPrinterAPI.setLeftMargin(position % 256, position / 256);
                // The sendOrder result is not checked; only a failed init produces -3.
                mPrinterAPI.sendOrder(PrintImageUtils.parseBmpToByte(printBitmap));
                mPrinterAPI.feedToStartPos();
                return 1;
            } else {
                return -3;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -9;
    }

    private void escFormFeed() {
        mPrinterAPI.feedToStartPos();
    }

    public void selfTestPage() {
        mPrinterAPI.selfTestPage();
    }


    public void canvasSize(int width, int height) {
        // Starts a fresh canvas and drops the previous layout with all its children; the layout
        // size is width*8 by height*8, passed through CanvasUtils.num.
        relativeLayout = new RelativeLayout(mContext);
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(CanvasUtils.num(width * 8), CanvasUtils.num(height * 8));
        relativeLayout.setLayoutParams(lParams);  // 为布局添加布局参数
        relativeLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));   // 设置背景色
        canvasWidth = width;
        canvasHeight = height;
        isCanvasStart = true;
    }

    public void canvasText(String str, int xPos, int yPos) {
        // Defaults to size 24, bold, and no rotation.
        canvasText(str, 24f, true, xPos, yPos, 0);
    }

    public void canvasText(String str, float textSize, int xPos, int yPos) {
        canvasText(str, textSize, true, xPos, yPos, 0);
    }

    public void canvasText(final String str, float textSize, final Boolean styeBold, final int xPos, final int yPos, int rotation) {
        final TextView tv = new TextView(mContext);
        RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Placement uses leftMargin and topMargin inside the RelativeLayout, converted with
        // CanvasUtils.num like every other canvas coordinate.
        tvParam.leftMargin = CanvasUtils.num(xPos);
        tvParam.topMargin = CanvasUtils.num(yPos);
        tv.setLayoutParams(tvParam);
        tv.setText(str);
        tv.getPaint().setFakeBoldText(styeBold); // 加粗
        // textSize is truncated to int before scaling, so 24.7 is used as 24.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, CanvasUtils.num((int) textSize));
        tv.setTextColor(Color.parseColor("#000000"));  // 设置字体颜色
        // rotation counts quarter turns: 0..3 give 0, 90, 180 or 270 degrees, and any other value
        // gives no rotation.
        if (rotation >= 0 && rotation <= 3) {
            tv.setRotation(rotation * 90.0f);
        } else {
            tv.setRotation(0);
        }
        relativeLayout.addView(tv);
    }

    public void canvasBarCode(final String contents, BarcodeFormat format, int width, int height, int showTextCode, final int xPos, final int yPos, int rotation) {
        Bitmap mBitmap = CanvasUtils.createBarCode(contents, format, CanvasUtils.num(width), CanvasUtils.num(height), showTextCode);
        // When CanvasUtils returns null, nothing is added and no error is reported; canvasQrCode
        // below behaves the same way.
        if (mBitmap != null) {
            CodeBitmap(mBitmap, xPos, yPos, rotation);
        }
    }

    public void canvasQrCode(final String contents, int qrLength, final int xPos, final int yPos, int rotation) {
        Bitmap mBitmap = CanvasUtils.createQrCode(contents, CanvasUtils.num(qrLength));
        if (mBitmap != null) {
            CodeBitmap(mBitmap, xPos, yPos, rotation);
        }
    }

    private void CodeBitmap(Bitmap mBitmap, final int xPos, final int yPos, int rotation) {
        ImageView img = new ImageView(mContext); /*图片显示的控件*/
        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParam.leftMargin = CanvasUtils.num(xPos);
        imgParam.topMargin = CanvasUtils.num(yPos);
        img.setLayoutParams(imgParam);
        // Shared by the barcode and QR methods; the bitmap is passed to bitmapReSize at its own
        // size, and the same quarter-turn rotation rule as canvasText applies.
        Bitmap newBitmap = CanvasUtils.bitmapReSize(mBitmap, mBitmap.getWidth(), mBitmap.getHeight());
        img.setImageBitmap(newBitmap);
        if (rotation >= 0 && rotation <= 3) {
            img.setRotation(rotation * 90.0f);
        } else {
            img.setRotation(0);
        }
        relativeLayout.addView(img);
    }

    public void canvasBitmap(final Bitmap mBitmap, final int xPos, final int yPos) {
        // Keeps the bitmap's pixel size and places it unrotated.
        canvasBitmap(mBitmap, mBitmap.getWidth(), mBitmap.getHeight(), xPos, yPos, 0);
    }

    public void canvasBitmap(final Bitmap mBitmap, final int resizeWidth, final int xPos, final int yPos, int rotation) {
        // The height keeps the aspect ratio with integer division, so a 200x100 bitmap with
        // resizeWidth 300 gives 150.
        int height = (mBitmap.getHeight() * resizeWidth) / mBitmap.getWidth();
        canvasBitmap(mBitmap, resizeWidth, height, xPos, yPos, rotation);
    }

    public void canvasBitmap(final Bitmap mBitmap, int resizeWidth, int resizeHeight, final int xPos, final int yPos, int rotation) {
        ImageView img = new ImageView(mContext); /*图片显示的控件*/
        RelativeLayout.LayoutParams imgParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParam.leftMargin = CanvasUtils.num(xPos);
        imgParam.topMargin = CanvasUtils.num(yPos);
        img.setLayoutParams(imgParam);
        // Unlike CodeBitmap, the target size is scaled through CanvasUtils.num.
        Bitmap newBitmap = CanvasUtils.bitmapReSize(mBitmap, CanvasUtils.num(resizeWidth), CanvasUtils.num(resizeHeight));
        img.setImageBitmap(newBitmap);
        if (rotation >= 0 && rotation <= 3) {
            img.setRotation(rotation * 90.0f);
        } else {
            img.setRotation(0);
        }
        relativeLayout.addView(img);
    }

    public void canvasBar(final int x, final int y, final int w, final int h) {
        View view = new View(mContext);
        // Adds a filled black rectangle, with w and h scaled through CanvasUtils.num.
        RelativeLayout.LayoutParams icParam = new RelativeLayout.LayoutParams(CanvasUtils.num(w), CanvasUtils.num(h));
        icParam.leftMargin = CanvasUtils.num(x);
        icParam.topMargin = CanvasUtils.num(y);
        view.setLayoutParams(icParam);
        view.setBackgroundColor(Color.parseColor("#000000"));
        relativeLayout.addView(view);
    }

    public int canvasPrinter(final int num) {
        // The shorter overloads default to no inversion and direction 0.
        return canvasPrinter(num, false, 0);
    }

    public int canvasPrinter(final int num, int direction) {
        return canvasPrinter(num, false, direction);
    }

    public int canvasPrinter(final int num, boolean invert) {
        return canvasPrinter(num, invert, 0);
    }

    public int canvasPrinter(final int num, boolean invert, final int direction) {
        // Returns -6 unless canvasSize was called since the last print. The flag is cleared before
        // the child check, so an empty canvas that returns -7 must also be recreated with
        // canvasSize.
        if (!isCanvasStart) return -6;
        isCanvasStart = false;
        if (relativeLayout.getChildCount() <= 0) return -7;
        Bitmap showBmp = CanvasUtils.view2Bitmap(relativeLayout);
        // Output is (canvasWidth-3)*8 by canvasHeight*8, so canvasSize(60, 40) gives 456x320;
        // invert is passed to rotateBitmap.
        final Bitmap bmp = CanvasUtils.rotateBitmap(invert, CanvasUtils.bitmapReSize(showBmp, (canvasWidth - 3) * 8, canvasHeight * 8));
        // Only an init failure is reported here, as -1; once the thread starts the method returns
        // 0, and printing errors are only logged.
        if (mPrinterAPI.init() != 0) return -1;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    for (int i = 0; i < num; i++) {
                        mPrinterAPI.setAlignMode(2);
                        // For each copy, direction 1 thresholds with false, 2 thresholds with
                        // true, and any other value sends the bitmap as is; after the feed, a 1000
                        // ms sleep separates copies.
                        switch (direction) {
                            case 1:
                                mPrinterAPI.printRasterBitmap(CanvasUtils.threshold(bmp, false));
                                break;
                            case 2:
                                mPrinterAPI.printRasterBitmap(CanvasUtils.threshold(bmp, true));
                                break;
                            default:
                                mPrinterAPI.printRasterBitmap(bmp);
                        }
                        mPrinterAPI.feedToStartPos();
                        SystemClock.sleep(1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        return 0;
    }



    public int getCmdType() {
        byte[] cmdByte = {0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x08};
        byte[] readByte = new byte[4];
        int retValue = writeToReadPrintByte(cmdByte, readByte);
        if (retValue < 0) return retValue;
        // Needs exactly 4 reply bytes with bytes 1 and 2 equal to 0x53 and 0x43; byte 0 of 0x45
        // then gives 2 and 0x54 gives 3, and anything else gives -5.
        if (retValue != 4 || readByte[1] != 0x53 || readByte[2] != 0x43) {
            return -5;
        }
        switch (readByte[0]) {
            case 0x45:
                return 2;
            case 0x54:
                return 3;
            default:
                return -5;
        }
    }

    public int setCmdType(int cmdType) {
        // Values other than 0 and 1 become 0, and the last command byte is 0x30 plus that value.
        cmdType = cmdType == 0 || cmdType == 1 ? cmdType : 0;
        byte[] cmdByte = {0x1B, 0x23, 0x23, 0x58, 0x43, 0x4D, 0x44, (byte) (0x30 + cmdType)};
        return writePrintByte(cmdByte);
    }


    /*****************************************start TSC command*****************************************/

    public int labelPageBegin(String labelWidth, String labelLong, int direction) {
        // A direction other than 0 or 1 becomes 0; the sizes are inserted unchecked, and the page
        // is cleared with CLS.
        direction = direction == 0 || direction == 1 ? direction : 0;
        String tscCmd = "SIZE " + labelWidth + ", " + labelLong + "\nDIRECTION " + direction + "\nCLS \n";
        return escPrintText(tscCmd);
    }

    public int labelPagePrint(int pageNum) {
        // Counts outside 1..100 become 1.
        pageNum = pageNum < 1 || pageNum > 100 ? 1 : pageNum;
        String tscCmd = "PRINT " + pageNum + ", 1\n";
        return escPrintText(tscCmd);
    }

    public int labelCLS() {
        String tscCmd = "CLS \r\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawText(int xPos, int yPos, int font, int direction, int xMag,
                             int yMag, String text) {
        // Integer division truncates toward zero to a multiple of 90, so 135 becomes 90, 89
        // becomes 0 and -100 becomes -90; magnifications outside 1..10 become 1.
        direction = direction / 90 * 90;
        final String tscCmd = "TEXT " + xPos + "," + yPos + ",\"" + font + "\"," +
                direction + "," + (xMag < 1 || xMag > 10 ? 1 : xMag) +
                "," + (yMag < 1 || yMag > 10 ? 1 : yMag) + ",\"" + text + "\"\r\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawBarCode(int xPos, int yPos, String codeType, int height, int hri,
                                int rotate, int narrow, int wide, String code) {
        // Every argument is inserted unchecked; codeType and code are quoted.
        String tscCmd = "BARCODE " + xPos + "," + yPos + ",\"" + codeType + "\"," + height + "," + hri +
                "," + rotate + "," + narrow + "," + wide + ",\"" + code + "\"\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawQRCode(int x, int y, String ECCLevel, int cellWidth, String mode,
                               int rotation, String code) {
        String tscCmd = "QRCODE " + x + "," + y + "," + ECCLevel + "," + cellWidth + "," +
                mode + "," + rotation + ",\"" + code + "\"\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawQRCode(int x, int y, String ECCLevel, int cellWidth, String mode,
                               int rotation, String model, String code) {
        // Same as the previous overload, but with model inserted before the quoted code.
        String tscCmd = "QRCODE " + x + "," + y + "," + ECCLevel + "," + cellWidth + "," +
                mode + "," + rotation + "," + model + ", \"" + code + "\"\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawBitmap(int xPos, int yPos, int mode, Bitmap bitmap) {
        final int bmpWidth = bitmap.getWidth();
        final int bmpHeight = bitmap.getHeight();
        // Width is given in bytes, rounded up, so 50 pixels give 7.
        String tscCmd = "BITMAP " + xPos + ", " + yPos + ", " + (bmpWidth + 7) / 8 + ", " + bmpHeight + ", " + mode + ", ";
        byte[] bmpByte = parseBmpToTSCByte(bitmap);
        // The header's result is ignored, so the return value reflects only the bitmap data write.
        escPrintText(tscCmd);
        return writePrintByte(bmpByte);
    }

    public int labelDrawBar(int xPos, int yPos, int xMag, int yMag) {
        String tscCmd = "BAR " + xPos + ", " + yPos + ", " + xMag + ", " + yMag + "\n";
        return escPrintText(tscCmd);
    }

    public int labelDrawBox(int xPos, int yPos, int xEnd, int yEnd, int lineThickness) {
        String tscCmd = "BOX " + xPos + ", " + yPos + ", " + xEnd + ", " + yEnd + ", " + lineThickness + "\n";
        return escPrintText(tscCmd);
    }

    public int labelFromFeed() {
        String tscCmd = "FORMFEED\n";
        return escPrintText(tscCmd);
    }

    public int labelSelfTest() {
        String tscCmd = "SELFTEST\n";
        return escPrintText(tscCmd);
    }

    public int labelSetDensity(int density) {
        String tscCmd = "DENSITY " + density + "\n";
        return escPrintText(tscCmd);
    }

    // Packs the bitmap into 1-bit rows (1 = light), padding each row to whole bytes, followed by CR LF
    private byte[] parseBmpToTSCByte(Bitmap bitmap) {
        int bmpHeight = bitmap.getHeight(), bmpWidth = bitmap.getWidth();
        // Rounds the width up to a multiple of 8, so 10 becomes 16, which is 2 bytes per row.
        int fixWidth = (bitmap.getWidth() + 7) / 8 * 8;
        int[] pixels = new int[bmpWidth * bmpHeight];
        // The two extra bytes hold the trailing CR LF.
        byte[] dataVec = new byte[(fixWidth * bmpHeight) / 8 + 2];
        bitmap.getPixels(pixels, 0, bmpWidth, 0, 0, bmpWidth, bmpHeight);
        int i = 0;
        for (int k = 0; k < bmpHeight; k++) {
            for (int j = 0; j < fixWidth / 8; j++) {
                int value = 0;
                for (int n = 0; n < 8; n++) {
                    // Bits are filled most significant first, so column j*8 lands in bit 7.
                    int wIndex = j * 8 + n;
                    int tIndex = k * bmpWidth + wIndex;
                    // Padding columns beyond the bitmap width are set to 1.
                    if (wIndex >= bmpWidth) {
                        value = value | (1 << (7 - n));
                    } else {
                        value = (value | (px2Byte(pixels[tIndex]) << (7 - n)));
                    }
                }
                dataVec[i++] = (byte) value;
            }
        }
        dataVec[i++] = 0x0d;
        dataVec[i] = 0x0a;
        return dataVec;
    }

    private static byte px2Byte(int pixel) {
        // Alpha is ignored; only the colour channels count.
        int red = (pixel & 0xFF0000) >> 16;
        int green = (pixel & 0xFF00) >> 8;
        int blue = (pixel & 0xFF);
        byte b;
        // Threshold 127: pure red gives 0.299*255 = 76, so bit 0; white gives 255, so bit 1.
        if (RGB2Gray(red, green, blue) < 127) {
            b = 0;
        } else {
            b = 1;
        }
        return b;
    }

    private static int RGB2Gray(int r, int g, int b) {
        // The weighted sum is truncated to int.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }

    /*****************************************end TSC command*****************************************/
}
