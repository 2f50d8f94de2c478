package com.briletro.print.log;

public class Utils {

    /** Upper-case hex, one space between bytes: {0x1B, 0x40} gives "1B 40". */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
