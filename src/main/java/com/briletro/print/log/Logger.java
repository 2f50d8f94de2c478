package com.briletro.print.log;

import android.util.Log;

/**
 * The SDK's log. Output is off until PrinterAPI.setOutput(true) turns it on.
 */
public class Logger {

    private static final String TAG = "PrinterSDK";
    private static volatile boolean output = false;

    public static void setOutput(boolean isOutput) {
        output = isOutput;
    }

    public static void i(String msg) {
        if (output) Log.i(TAG, msg);
    }

    /** The message followed by each argument, separated by spaces. */
    public static void e(String msg, Object... args) {
        if (!output) return;
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        Log.e(TAG, sb.toString());
    }
}
