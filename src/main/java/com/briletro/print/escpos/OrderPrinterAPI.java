/*
 * Prints one bitmap per call over USB and reports the outcome as a code. It connects through
 * isConnect, and prints only if the status has bit 0x08. After printing it cuts the paper and
 * reads the status again. The codes are -101 for no connection, -2xx for the status before
 * printing, -401 for an I/O failure, -3xx for errors after printing, and 100 or 101 for a finished
 * print.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.briletro.print.io.USBAPI;

import java.io.IOException;

public class OrderPrinterAPI {
    private static volatile OrderPrinterAPI mOrderPrinterAPI;
    private volatile Context mContext;
    private volatile PrinterAPI mPrinterAPI = PrinterAPI.getInstance();

    private OrderPrinterAPI(Context context) {
        mContext = context;
    }

    public static OrderPrinterAPI getInstance(Context context) {
        if (mOrderPrinterAPI == null) {
            synchronized (OrderPrinterAPI.class) {
                if (mOrderPrinterAPI == null) {
                    mOrderPrinterAPI = new OrderPrinterAPI(context);
                }
            }
        }
        return mOrderPrinterAPI;
    }

    public int printOrder(Bitmap bitmap) {
        if (isConnect()) {
            int state = getState();
            // Without bit 0x08, nothing is printed and getState1Code gives the reason.
            if ((state & 8) > 0) {
                try {
                    mPrinterAPI.printRasterBitmap(bitmap);
                    mPrinterAPI.cutPaper(66, 0);
                    SystemClock.sleep(500);
                } catch (IOException e) {
                    e.printStackTrace();
                    return -401;
                }
                return getState2Code(getState());
            } else {
                return getState1Code(state);
            }
        }
        return -101;
    }

    private Boolean isConnect() {
        if (mPrinterAPI.isConnect()) return true;
        USBAPI usbApi;
        // Up to three attempts, each with a new USBAPI, sleeping 500, 1000 and 1500 ms after the
        // failures.
        for (int i = 1; i <= 3; i++) {
            usbApi = new USBAPI(mContext);
            if (mPrinterAPI.connect(usbApi) == 0) {
                SystemClock.sleep(100);
                return true;
            } else {
                SystemClock.sleep(i * 500);
            }
        }
        return false;
    }

    private int getState() {
        int op = -1;
        for (int i = 1; i <= 2; i++) {
            // Reads at most twice, sleeping 200 then 400 ms after each read; returns the first
            // value with bit 0x08 set, or else the last one read.
            op = mPrinterAPI.getStatusByControl() & 0xFF;
            SystemClock.sleep(i * 200);
            if ((op & 8) > 0) {
                return op;
            }
        }
        return op;
    }

    private int getState1Code(int op) {
        // Bits are checked in a fixed priority, so the first set bit in this order decides the
        // code.
        if ((op & 0x80) > 0) {
            return -201;
        } else if ((op & 0x20) > 0) {
            return -202;
        } else if ((op & 0x04) > 0) {
            return -203;
        } else if ((op & 0x02) > 0) {
            return -204;
        } else {
            return -299;
        }
    }

    private int getState2Code(int op) {
        // Error bits take precedence over 0x40 (101) and 0x08 (100).
        if ((op & 0x80) > 0) {
            return -301;
        } else if ((op & 0x20) > 0) {
            return -302;
        } else if ((op & 0x04) > 0) {
            return -303;
        } else if ((op & 0x02) > 0) {
            return -304;
        } else if ((op & 0x40) > 0) {
            return 101;
        } else if ((op & 0x08) > 0) {
            return 100;
        } else {
            return -399;
        }
    }
}
