package com.briletro.print.escpos;

import android.graphics.Bitmap;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.log.Logger;
import com.briletro.print.utils.PrintImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * The ESC/POS core shared by every printer API: one connection through the InterfaceAPI given to
 * connect. Commands return 0 when sent and a negative value when not.
 */
public class PrinterAPI {

    /** Told how far updateFirmware has come. */
    public interface FirmwareListener {
        /** The share of the image sent so far, 0 to 100. */
        void onProgress(int percent);
    }

    private static final int READ_TIMEOUT_MS = 1000;
    /** Once a reply has begun, what follows within this time belongs to it. */
    private static final int FOLLOW_MS = 50;
    private static final int FIRMWARE_BLOCK = 1024;

    private static volatile PrinterAPI mPrinterAPI;
    private volatile InterfaceAPI mIo;
    private FirmwareListener mFirmwareListener;

    private PrinterAPI() {
    }

    public static PrinterAPI getInstance() {
        if (mPrinterAPI == null) {
            synchronized (PrinterAPI.class) {
                if (mPrinterAPI == null) {
                    mPrinterAPI = new PrinterAPI();
                }
            }
        }
        return mPrinterAPI;
    }

    /** 0 when connected, -2 when no device is found, -1 when it can't be opened. */
    public synchronized int connect(InterfaceAPI io) {
        disconnect();
        if (io == null) return -1;
        int ret = io.openDevice();
        if (ret == 0) mIo = io;
        Logger.i("connect: " + ret);
        return ret;
    }

    public synchronized int disconnect() {
        if (mIo != null) {
            mIo.closeDevice();
            mIo = null;
        }
        return 0;
    }

    public synchronized boolean isConnect() {
        return mIo != null && mIo.isOpen();
    }

    public synchronized int sendOrder(byte[] data) {
        if (!isConnect()) return -1;
        return mIo.writeBuffer(data, 0, data.length) == data.length ? 0 : -1;
    }

    /** The count read into buf, or a negative value when nothing came within timeoutMs. */
    public int readIO(byte[] buf, int offset, int length, int timeoutMs) {
        InterfaceAPI io = mIo;
        if (io == null) return -1;
        int n = io.readBuffer(buf, offset, length, timeoutMs);
        if (n <= 0) return n < 0 ? n : -1;
        int total = n;
        while (total < length && (n = io.readBuffer(buf, offset + total, length - total, FOLLOW_MS)) > 0) {
            total += n;
        }
        return total;
    }

    /** Drops whatever the printer sent that nobody read. */
    public void clear() {
        InterfaceAPI io = mIo;
        byte[] buf = new byte[256];
        for (int i = 0; io != null && i < 256 && io.readBuffer(buf, 0, buf.length, FOLLOW_MS) > 0; i++) {
            Logger.i("clear: dropped unread input");
        }
    }

    public int init() {
        return sendOrder(new byte[]{0x1B, 0x40});
    }

    public void resetPrinter() {
        clear();
        init();
    }

    public void setOutput(boolean isOutput) {
        Logger.setOutput(isOutput);
    }

    public int printString(String msg, String charset, boolean feed) throws UnsupportedEncodingException {
        byte[] text = msg.getBytes(charset);
        byte[] data = new byte[text.length + (feed ? 1 : 0)];
        System.arraycopy(text, 0, data, 0, text.length);
        if (feed) data[text.length] = 0x0A;
        return sendOrder(data);
    }

    public int setAlignMode(int n) {
        return sendOrder(new byte[]{0x1B, 0x61, (byte) n});
    }

    public int setLeftMargin(int nL, int nH) {
        return sendOrder(new byte[]{0x1D, 0x4C, (byte) nL, (byte) nH});
    }

    public int setBarCodeWidth(int n) {
        return sendOrder(new byte[]{0x1D, 0x77, (byte) n});
    }

    public int setBarCodeHeight(int n) {
        return sendOrder(new byte[]{0x1D, 0x68, (byte) n});
    }

    /** GS k m n d1..dn, the barcode system m (65 to 73) with n data bytes. */
    public int printBarCode(int m, int n, String content) throws UnsupportedEncodingException {
        byte[] code = content.getBytes("GBK");
        byte[] data = new byte[4 + n];
        data[0] = 0x1D;
        data[1] = 0x6B;
        data[2] = (byte) m;
        data[3] = (byte) n;
        System.arraycopy(code, 0, data, 4, Math.min(n, code.length));
        return sendOrder(data);
    }

    /** A model 2 QR code of module size 1..16, error level M; cut after it when asked. */
    public int printQRCode(String content, int size, boolean isCut) {
        byte[] code = content.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00});
        out.writeBytes(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43,
                (byte) (size >= 1 && size <= 16 ? size : 6)});
        out.writeBytes(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31});
        out.writeBytes(new byte[]{0x1D, 0x28, 0x6B, (byte) ((code.length + 3) & 0xFF),
                (byte) ((code.length + 3) >> 8), 0x31, 0x50, 0x30});
        out.writeBytes(code);
        out.writeBytes(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30});
        if (isCut) out.writeBytes(new byte[]{0x0A, 0x1D, 0x56, 0x42, 0x00});
        return sendOrder(out.toByteArray());
    }

    public int printRasterBitmap(Bitmap bitmap) throws IOException {
        if (!isConnect()) throw new IOException("Printer not connected");
        return sendOrder(PrintImageUtils.parseBmpToByte(bitmap));
    }

    public int cutPaper(int m, int n) {
        return sendOrder(new byte[]{0x1D, 0x56, (byte) m, (byte) n});
    }

    /** GS FF: feeds a label to its print start position. */
    public int feedToStartPos() {
        return sendOrder(new byte[]{0x1D, 0x0C});
    }

    public int selfTestPage() {
        return sendOrder(new byte[]{0x1D, 0x28, 0x41, 0x02, 0x00, 0x00, 0x02});
    }

    /** DLE EOT 4, the paper sensor byte; bit 3 is set when paper is near its end or out. */
    public int getStatus() {
        byte[] reply = new byte[1];
        if (sendOrder(new byte[]{0x10, 0x04, 0x04}) != 0) return -1;
        int n = readIO(reply, 0, 1, READ_TIMEOUT_MS);
        return n < 0 ? n : reply[0] & 0xFF;
    }

    /** The USB printer-class port status; negative on other transports. */
    public int getStatusByControl() {
        InterfaceAPI io = mIo;
        return io == null ? -1 : io.getPortStatus();
    }

    public String getPrinterVersion() {
        return queryInfo(65);
    }

    public String getPrinterType() {
        return queryInfo(67);
    }

    /** GS I n: the reply is 0x5F, the text, then NUL. Null when no reply came. */
    private String queryInfo(int n) {
        if (sendOrder(new byte[]{0x1D, 0x49, (byte) n}) != 0) return null;
        byte[] reply = new byte[80];
        int len = readIO(reply, 0, reply.length, READ_TIMEOUT_MS);
        if (len < 1) return null;
        int start = reply[0] == 0x5F ? 1 : 0;
        int end = start;
        while (end < len && reply[end] != 0) end++;
        return new String(reply, start, end - start, StandardCharsets.US_ASCII);
    }

    public int getSwitch1Value() {
        return getSwitchValue(1);
    }

    public int getSwitch2Value() {
        return getSwitchValue(2);
    }

    /**
     * GS ( E fn 4: the reply is "7!", the eight bits as '0'/'1' from bit 8 down to bit 1, NUL.
     */
    private int getSwitchValue(int switchNo) {
        if (sendOrder(new byte[]{0x1D, 0x28, 0x45, 0x02, 0x00, 0x04, (byte) switchNo}) != 0) return -1;
        byte[] reply = new byte[11];
        int len = readIO(reply, 0, reply.length, READ_TIMEOUT_MS);
        if (len < 10 || reply[0] != 0x37 || reply[1] != 0x21) return -1;
        int value = 0;
        for (int i = 2; i < 10; i++) {
            value = value << 1 | (reply[i] == '1' ? 1 : 0);
        }
        return value;
    }

    /** GS ( E fn 3: sets bit bitNo (1 to 8) of memory switch switchNo, leaving the others. */
    public int setSwitchValue(int switchNo, int bitNo, Boolean isOn) {
        if (bitNo < 1 || bitNo > 8) return -2;
        byte[] cmd = {0x1D, 0x28, 0x45, 0x0A, 0x00, 0x03, (byte) switchNo,
                '2', '2', '2', '2', '2', '2', '2', '2'};
        cmd[7 + 8 - bitNo] = (byte) (isOn ? '1' : '0');
        return sendOrder(cmd);
    }

    /** FS q: stores the bitmaps as NV bitmaps 1..n in the printer. */
    public int downLoadNvBitmap(Bitmap[] bitmaps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{0x1C, 0x71, (byte) bitmaps.length});
        for (Bitmap bitmap : bitmaps) {
            out.writeBytes(PrintImageUtils.parseBmpToNvByte(bitmap));
        }
        return sendOrder(out.toByteArray());
    }

    public void setmFirmwareListener(FirmwareListener firmwareListener) {
        mFirmwareListener = firmwareListener;
    }

    public int updateFirmware(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return updateFirmware(in);
        } catch (IOException e) {
            Logger.e("updateFirmware", e.getMessage());
            return -1;
        }
    }

    /** Sends the firmware image in blocks, telling the listener after each one. */
    public int updateFirmware(InputStream inputStream) {
        byte[] image;
        try {
            image = inputStream.readAllBytes();
        } catch (IOException e) {
            Logger.e("updateFirmware", e.getMessage());
            return -1;
        }
        if (!isConnect()) return -1;
        for (int sent = 0; sent < image.length; ) {
            int n = Math.min(FIRMWARE_BLOCK, image.length - sent);
            byte[] block = new byte[n];
            System.arraycopy(image, sent, block, 0, n);
            if (sendOrder(block) != 0) return -1;
            sent += n;
            if (mFirmwareListener != null) mFirmwareListener.onProgress(sent * 100 / image.length);
        }
        Logger.i("updateFirmware: " + image.length + " bytes sent");
        return 0;
    }
}
