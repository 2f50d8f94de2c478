/*
 * Builds ESC/POS printer command bytes in an in-memory list and sends them to the printer through
 * the shared PrinterAPI, framed with a length and a CRC-32. A single instance is made by
 * getInstance. Connection, status, firmware and NV bitmap calls go straight to PrinterAPI. The
 * text, layout, barcode and page-mode methods only append bytes to mList. Buffered bytes reach the
 * printer only through cutPaper, which appends a cut command, wraps the whole buffer in a checked
 * frame and waits for a one-byte reply. init sends 0x07, reads one byte and empties the buffer, so
 * a job starts with init and ends with cutPaper.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.log.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BellPrinterAPI {

    public final static int SUCCESS = 0;
    public final static int FAIL = -1;
    /**
     * STRINGLONG is returned by the write helpers when PrinterAPI.sendOrder gives a nonzero
     * result. NOSUPPROT is returned when the read that follows a write comes back negative.
     */
    public final static int STRINGLONG = -3;
    public final static int NOSUPPROT = -4;
    public final static int ERR_PARAM = -2;

    /**
     * Only the context from the first getInstance call is stored; later calls return the existing
     * instance and ignore their argument.
     */
    private volatile Context mContext;
    private static volatile BellPrinterAPI mBellPrinterAPI;
    /**
     * Fetched once in the constructor; every delegating method below goes through it.
     */
    private static volatile PrinterAPI mPrinterAPI;
    /**
     * Pending command bytes for the current job. Only init empties it, and cutPaper leaves it as
     * it is. The append methods are not synchronized, so bytes from two threads building at once
     * would interleave.
     */
    private List<Byte> mList;
    /**
     * Lookup table filled by initTable for crc32. Each of the 256 entries holds a 32-bit value as
     * two 16-bit halves: the high half at index 0 and the low half at index 1.
     */
    private int[][] CRC32 = new int[256][2];

    private BellPrinterAPI(Context context){
        mList = new ArrayList<>();
        mPrinterAPI = PrinterAPI.getInstance();
        mContext = context;
        initTable();
    }

    /**
     * Double-checked locking. The volatile static field makes the fully built instance visible to
     * threads that skip the synchronized block.
     */
    public static BellPrinterAPI getInstance(Context context) {
        if (mBellPrinterAPI == null) {
            synchronized (BellPrinterAPI.class) {
                if (mBellPrinterAPI == null) {
                    mBellPrinterAPI = new BellPrinterAPI(context);
                }
            }
        }
        return mBellPrinterAPI;
    }

    public synchronized int connect(InterfaceAPI interfaceApi) {
        return mPrinterAPI.connect(interfaceApi);
    }

    public synchronized int disconnect() {
        return mPrinterAPI.disconnect();
    }

    public synchronized Boolean isConnect() {
        return mPrinterAPI.isConnect();
    }

    /**
     * Writes immediately and does not touch mList. It returns 1 on success rather than SUCCESS,
     * and any nonzero result from sendOrder becomes STRINGLONG.
     */
    public int writePrintByte(byte[] buff) {
        int writeRetValue = mPrinterAPI.sendOrder(buff);
        if (writeRetValue == 0) {
            return 1;
        }
        return STRINGLONG;
    }

    public int writeToReadPrintByte(byte[] writeBuff, byte[] readBuff) {
        int writeRetValue = mPrinterAPI.sendOrder(writeBuff);
        if (writeRetValue != 0) {
            return STRINGLONG;
        }
        // Waits 100 ms between the write and the read.
        SystemClock.sleep(100);
        int readretValue;
        // Fills readBuff from offset 0 up to its length, passing 1000 as the last argument. A
        // non-negative count is returned unchanged to the caller.
        readretValue = mPrinterAPI.readIO(readBuff, 0, readBuff.length, 1000);
        if (readretValue < 0) {
            return NOSUPPROT;
        }
        return readretValue;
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

    //清除打印机数据
    public void clear() {
        mPrinterAPI.clear();
    }

    //重置打印机操作
    public void resetPrinter() {
        mPrinterAPI.resetPrinter();
    }

    //升级固件操作
    public int updateFirmware(InputStream inputStream) {
        return mPrinterAPI.updateFirmware(inputStream);
    }

    //升级固件监听操作
    public void setmFirmwareListener(PrinterAPI.FirmwareListener firmwareListener) {
        mPrinterAPI.setmFirmwareListener(firmwareListener);
    }

    public int updateFirmware(File file){
        return mPrinterAPI.updateFirmware(file);
    }

    public int getStatus(){
        return mPrinterAPI.getStatus();
    }

    public void setOutput(boolean isOutput){
        mPrinterAPI.setOutput(isOutput);
    }

    /**
     * Sends the single byte 0x07 and waits for one reply byte. On any write or read error it
     * returns the negative code and leaves mList intact.
     */
    public int init() {
        int ret = SUCCESS;
        byte[] bytes = new byte[1];
        byte[] bytes1 = {0x07};
        ret = writeToReadPrintByte(bytes1, bytes);
        if (ret < 0) {
            return ret;
        }
        mList.clear();
        // The reply byte is widened as a signed byte, so a reply of 0xFF returns -1.
        ret = bytes[0];
        return ret;
    }

    /**
     * Appends the raw bytes to mList. Unlike writePrintByte or PrinterAPI.sendOrder, this sends
     * nothing.
     */
    public void sendOrder(byte[] buff) {
        for (byte b : buff) {
            mList.add(b);
        }
    }

    /**
     * Appends 1B 4A n. feedLine keeps only its low 8 bits and is not range-checked, so 300 becomes
     * 44.
     */
    public void printAndFeedPaper(int feedLine) {
        mList.add((byte) 0x1b);
        mList.add((byte) 0x4a);
        mList.add((byte) feedLine);
    }

    public void printBackFlow(int bf) {//页模式回流
        mList.add((byte) 0x1b);
        mList.add((byte) 0x4b);
        mList.add((byte) bf);
    }

    public void printBackFlow2(int bf) {//标准模式回流
        mList.add((byte) 0x1b);
        mList.add((byte) 0x65);
        mList.add((byte) bf);
    }

    /**
     * Values outside 0..255 are dropped silently and no bytes are appended.
     */
    public void setLineSpace(int n) {
        if (n < 0 || n > 255) {
            return;
        }
        mList.add((byte) 0x1b);
        mList.add((byte) 0x33);
        mList.add((byte) n);
    }

    /**
     * Accepts 0, 1, 2 or their ASCII digits 48, 49, 50. Any other value appends nothing.
     */
    public void setAlignMode(int n) {
        switch (n) {
            case 0:
            case 1:
            case 2:
            case 48:
            case 49:
            case 50:
                break;
            default:
                return;
        }
        mList.add((byte) 0x1b);
        mList.add((byte) 0x61);
        mList.add((byte) n);
    }

    /**
     * Encodes as GBK with no trailing line feed.
     */
    public void printString(String str) throws UnsupportedEncodingException {
        printString(str, "GBK", false);
    }

    /**
     * The string is encoded in full before anything is appended, so an unknown charset name throws
     * and leaves mList unchanged.
     */
    public void printString(String str, String name, boolean feed) throws UnsupportedEncodingException {
        byte[] buff;
        buff = str.getBytes(name);
        for (byte b : buff) {
            mList.add(b);
        }
        if (feed) {
            mList.add((byte) 0x0a);
        }
    }

    public void printFeed() {
        mList.add((byte) 0x0a);
    }

    /**
     * Both bytes must lie in 0..255, or nothing is appended. They form the margin as nL + nH *
     * 256.
     */
    public void setLeftMargin(int nL, int nH) {
        if (nL < 0 || nL > 255 || nH < 0 || nH > 255) {
            return;
        }
        mList.add((byte) 0x1d);
        mList.add((byte) 0x4c);
        mList.add((byte) nL);
        mList.add((byte) nH);
    }

    /**
     * vSize is clamped to 0..7 and goes in the low nibble of the size byte.
     */
    public void setCharSize(int hSize, int vSize) {
        int v = 0;
        if (vSize > 0) {
            v = vSize;
        }
        if (v >= 0x07) {
            v = 0x07;
        }
        // The decimal digits of hSize*10 are read as hex, which puts hSize in the high nibble. For
        // hSize 3 and vSize 9: "30" parses to 0x30, v is clamped to 7, and the byte is 0x37.
        int n1Muls = Integer.parseInt("" + hSize * 10, 16);
        int Mul = n1Muls + v;

        mList.add((byte) 0x1d);
        mList.add((byte) 0x21);
        mList.add((byte) Mul);
    }

    public void setEmphasizedMode(int n) {
        if (n < 0 || n > 255) {
            return;
        }
        mList.add((byte) 0x1b);
        mList.add((byte) 0x45);
        mList.add((byte) n);
    }

    //打印二维码
    public void printQRCode(String content, int size, boolean twinning) {
        printQRCode(content, size, 0, twinning);
    }

    /**
     * Each block below is 1D 28 6B, then a two-byte little-endian length, then that many bytes.
     * For example, 04 00 is followed by four bytes.
     */
    public void printQRCode(String content, int size, int level, boolean twinning) {
        // Empty content appends nothing. The check counts chars, while the payload counts encoded
        // bytes.
        int len = content.length();
        if (len <= 0) {
            return;
        }
        //二维码开始标志
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6b);
        mList.add((byte) 0x04);
        mList.add((byte) 0x00);
        mList.add((byte) 0x31);
        mList.add((byte) 0x41);
        mList.add((byte) 0x31);
        mList.add((byte) 0x00);
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x31);
        mList.add((byte) 0x43);
        // Sizes outside 1..16 fall back to 6.
        if (size >= 17 || size <= 0) {
            mList.add((byte) 0x06);
        } else {
            mList.add((byte) size);
        }
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x31);
        mList.add((byte) 0x45);
        // Levels 0..3 become ASCII '0'..'3'. Anything else becomes '0'.
        if (level >= 0 && level <= 3) {
            mList.add((byte) (0x30 + level));
        } else {
            mList.add((byte) 0x30);
        }
        //二维码内容开始标志
        byte[] qrcode = content.getBytes();
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        // The length covers the three bytes 31 50 30 plus the data, low byte first. Ten data bytes
        // give 13, written as 0D 00.
        mList.add((byte) ((qrcode.length + 3) & 0xFF));
        mList.add((byte) ((qrcode.length + 3) >> 8 & 0xFF));
        mList.add((byte) 0x31);
        mList.add((byte) 0x50);
        mList.add((byte) 0x30);
        for (byte q : qrcode) {
            mList.add(q);
        }
        //二维码内容结束标志
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x31);
        mList.add((byte) 0x51);
        mList.add((byte) 0x30);
    }

    public void printPDF417(String Content) throws UnsupportedEncodingException {
        printPDF417(0, 0, Content);
    }

    public void printPDF417(int column, int line, String Content) throws UnsupportedEncodingException {
        printPDF417(column, line, 0, 0, Content);
    }

    public void printPDF417(int column, int line, int moduleWidth, int moduleHeight, String Content) throws UnsupportedEncodingException {
        printPDF417(column, line, moduleWidth, moduleHeight, 1, 0, Content);
    }

    /**
     * Clamps module width and height to 2..8 (default 3), error level to 1..40 (default 1) and
     * isNorm to 0 or 1 (default 0). Column and line are written as given. The shorter overloads
     * pass 0 for column, line, width and height, so width and height end up as 3.
     */
    public void printPDF417(int column, int line, int moduleWidth, int moduleHeight, int errorLevel, int isNorm, String Content) throws UnsupportedEncodingException {

        if (moduleWidth < 2 || moduleWidth > 8) moduleWidth = 0x03;
        if (moduleHeight < 2 || moduleHeight > 8) moduleHeight = 0x03;
        if (errorLevel < 1 || errorLevel > 40) errorLevel = 0x01;
        if (isNorm != 0 && isNorm != 1) isNorm = 0x00;

        //计算数据内容长度
        byte[] bytes = Content.getBytes("GBK");
        // PL and PH split the payload length plus the three header bytes. "ABC" in GBK is 3 bytes,
        // giving PL 6 and PH 0.
        int PL = (bytes.length + 0x03) % 256;
        int PH = (bytes.length + 0x03) / 256;

        // 定义条码列数
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x41);
        mList.add((byte) column);

        //定义条码行数
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x42);
        mList.add((byte) line);

        //定义条码字宽
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x43);
        mList.add((byte) moduleWidth);

        //定义条码字高
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x44);
        mList.add((byte) moduleHeight);

        //定义纠错等级
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x45);
        mList.add((byte) 0x31);
        mList.add((byte) errorLevel);

        //设置是否标准条形码
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x46);
        mList.add((byte) isNorm);

        //存储数据
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) PL);
        mList.add((byte) PH);
        mList.add((byte) 0x30);
        mList.add((byte) 0x50);
        mList.add((byte) 0x30);
        //加入转移数组
        for (byte b : bytes) {
            mList.add(b);
        }
        //开始打印
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x3);
        mList.add((byte) 0x0);
        mList.add((byte) 0x30);
        mList.add((byte) 0x51);
        mList.add((byte) 0x30);
    }

    /**
     * Empty data appends nothing. The sector and system size blocks always send 2.
     */
    public void printPDFCode(String data, int nEccLevel, int colNum, int rowNum) {
        int len = data.length();
        if (len <= 0) {
            return;
        }
        //r2a cfg
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x41);
        // Column counts outside 0..30 and row counts outside 3..90 are sent as 0.
        if (colNum >= 0 && colNum <= 30) {
            mList.add((byte) colNum);
        } else {
            mList.add((byte) 0x00);
        }
        //r2b cfg
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x42);
        if (rowNum >= 3 && rowNum <= 90) {
            mList.add((byte) rowNum);
        } else {
            mList.add((byte) 0x00);
        }
        //SECTOR columns num
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x43);
        mList.add((byte) 0x02);
        //SYSTEM SIZE
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x44);
        mList.add((byte) 0x02);
        //r2ecc cfg
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x45);
        mList.add((byte) 0x30);
        // ECC levels 0..7 become ASCII '0'..'7'. Anything else becomes '8'.
        if (nEccLevel >= 0 && nEccLevel <= 7) {
            mList.add((byte) (0x30 + nEccLevel));
        } else {
            mList.add((byte) 0x38);
        }
        // Encoded with the platform default charset. The length bytes are computed the same way as
        // in printPDF417.
        byte[] bytes = data.getBytes();
        int length = bytes.length;
        //r2a data
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) ((length + 3) % 256));
        mList.add((byte) ((length + 3) / 256));
        mList.add((byte) 0x30);
        mList.add((byte) 0x50);
        mList.add((byte) 0x30);
        for (byte b : bytes) {
            mList.add(b);
        }
        //r2a print
        mList.add((byte) 0x1D);
        mList.add((byte) 0x28);
        mList.add((byte) 0x6B);
        mList.add((byte) 0x03);
        mList.add((byte) 0x00);
        mList.add((byte) 0x30);
        mList.add((byte) 0x51);
        mList.add((byte) 0x30);
    }

    public void intoPageMode() {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x4C);
    }

    public void quitPageMode() {
        mList.add((byte) 0x0C);
    }

    /**
     * Each of the four values is written low byte first. x = 300 gives 44 then 1. Nothing is
     * range-checked, so values above 65535 lose their upper bits.
     */
    public void setPageModeSize(int x, int y, int width, int height) {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x57);
        mList.add((byte) (x % 256));
        mList.add((byte) (x / 256));
        mList.add((byte) (y % 256));
        mList.add((byte) (y / 256));
        mList.add((byte) (width % 256));
        mList.add((byte) (width / 256));
        mList.add((byte) (height % 256));
        mList.add((byte) (height / 256));
    }

    /**
     * Writes the horizontal position with 1B 24 and the vertical position with 1D 24, each as two
     * little-endian bytes.
     */
    public void printLocation(int x, int y) {
        mList.add((byte) 0x1B);
        mList.add((byte) 0x24);
        mList.add((byte) (x % 256));
        mList.add((byte) (x / 256));
        mList.add((byte) 0x1D);
        mList.add((byte) 0x24);
        mList.add((byte) (y % 256));
        mList.add((byte) (y / 256));
    }

    /**
     * Writes only the horizontal 1B 24 command, with the bytes passed in. Either byte outside
     * 0..255 means nothing is appended.
     */
    public void setAbsolutePosition(int nL, int nH) {
        if (nL < 0 || nL > 255 || nH < 0 || nH > 255) {
            return;
        }
        mList.add((byte) 0x1B);
        mList.add((byte) 0x24);
        mList.add((byte) nL);
        mList.add((byte) nH);
    }

    /**
     * Sent at once through PrinterAPI, wrapped as a one-element array. It does not go through
     * mList.
     */
    public int downLoadNvBitmap(Bitmap bitmap) {
        return mPrinterAPI.downLoadNvBitmap(new Bitmap[]{bitmap});
    }

    /**
     * Appends the fixed sequence 1C 70 01 30 for printing a stored NV bitmap.
     */
    public void printNvBitmap() {
        mList.add((byte) 0x1C);
        mList.add((byte) 0x70);
        mList.add((byte) 0x01);
        mList.add((byte) 0x30);
    }

    /**
     * Uses model 66 and n 0.
     */
    public int cutPaper() {
        return cutPaper(66, 0);
    }

    /**
     * A line feed is appended before the cut bytes, so the frame's length and CRC include them.
     */
    public int cutPaper(int model, int n) {
        mList.add((byte) 0x0A);
        mList.add((byte) 0x1D);
        mList.add((byte) 0x56);
        mList.add((byte) model);
        mList.add((byte) n);
        // The frame is 01, length high, length low, four CRC bytes, the payload and then 02, which
        // is eight bytes more than mList.
        byte[] sendByte = new byte[mList.size() + 8];
        int offset = 0;
        sendByte[offset++] = 0x01;
        // Big-endian length. 300 payload bytes give 01 2C.
        sendByte[offset++] = (byte) (mList.size() / 256);
        sendByte[offset++] = (byte) (mList.size() % 256);
        // Only the low 16 bits of each half are used, which drops the sign bits left by crc32's
        // final XOR.
        int[] ret = crc32(mList);
        sendByte[offset++] = (byte) (ret[0] >> 8 & 0xFF);
        sendByte[offset++] = (byte) (ret[0] & 0xFF);
        sendByte[offset++] = (byte) (ret[1] >> 8 & 0xFF);
        sendByte[offset++] = (byte) (ret[1] & 0xFF);
        for (Byte a : mList) {
            sendByte[offset++] = a;
        }
        sendByte[offset++] = 0x02;
        Logger.i("sendByte: " + Utils.bytesToHexString(sendByte));
        byte[] readByte = new byte[1];
        // Sends the frame and reads a one-byte reply. A negative helper code is returned as is.
        // Otherwise the reply byte is returned, widened as signed.
        int ret1 = writeToReadPrintByte(sendByte, readByte);
        if (ret1 < 0) {
            return ret1;
        }
        return readByte[0];
    }

    //CRC32校验
    private void initTable() {
        int[] table = new int[2];
        int[] P = {0xedb8, 0x8320};

        for (int i = 0; i < 256; i++) {
            // For i below 256 the high half always starts at 0.
            table[0] = i / 0x10000;
            table[1] = i % 0x10000;
            // Eight shifts per entry. When the low bit is 1, the value is shifted right by one and
            // then XORed with the polynomial.
            for (int j = 0; j < 8; j++) {
                if ((table[1] & 0x01) > 0) {
                    table = rightToMove(table, 1);
                    table[0] = table[0] ^ P[0];
                    table[1] = table[1] ^ P[1];
                } else {
                    table = rightToMove(table, 1);
                }
            }
            CRC32[i][0] = table[0];
            CRC32[i][1] = table[1];
        }
    }

    /**
     * Starts from 0xFFFFFFFF and processes each byte low-order first, then inverts the result, as
     * in the standard CRC-32.
     */
    private int[] crc32(List<Byte> mList) {
        int[] ret = {0xffff, 0xffff};
        for (int i = 0; i < mList.size(); i++) {
            // The index is the low byte of the running CRC XOR the data byte. The & 0x0ff removes
            // sign extension from negative bytes.
            int[] t = CRC32[((ret[1] & 0xff) ^ mList.get(i)) & 0x0ff];
            ret = rightToMove(ret, 8);
            ret[0] = t[0] ^ ret[0];
            ret[1] = t[1] ^ ret[1];//异或
        }
        // XOR with 0xffffffff flips the 16 useful bits but also sets the upper 16. cutPaper masks
        // them off.
        ret[0] = ret[0] ^ 0xffffffff;
        ret[1] = ret[1] ^ 0xffffffff;
        return ret;
    }

    //把两个16位值当作一个32位数右移
    private int[] rightToMove(int[] ret, final int position) {
        StringBuilder retA = new StringBuilder(Integer.toBinaryString(ret[0]));
        StringBuilder retB = new StringBuilder(Integer.toBinaryString(ret[1]));
        while (retA.length() != 16) {
            retA.insert(0, "0");
        }
        while (retB.length() != 16) {
            retB.insert(0, "0");
        }
        String retTwo = retA.toString() + retB.toString();
        StringBuilder zeros = new StringBuilder();
        for (int i = 0; i < position; i++) {
            zeros.append("0");
        }
        // Drops the lowest position bits and puts zeros in front, so the bits shifted out of the
        // high half move into the low half.
        String kept = retTwo.substring(0, retTwo.length() - position);
        String shifted = zeros + kept;
        ret = new int[]{
                Integer.parseInt(shifted.substring(0, 16), 2),
                Integer.parseInt(shifted.substring(16, shifted.length()), 2)
        };
        return ret;
    }
}
