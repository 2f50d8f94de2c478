package com.briletro.print.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A transport to the printer, opened by PrinterAPI.connect.
 */
public interface InterfaceAPI {

    /** 0 when open, -2 when no device is found, -1 when it can't be opened. */
    int openDevice();

    void closeDevice();

    boolean isOpen();

    /** The count written, or a negative value. */
    int writeBuffer(byte[] data, int offset, int length);

    /** The count read (at least 1), or a negative value when nothing came within timeoutMs. */
    int readBuffer(byte[] data, int offset, int length, int timeoutMs);

    /** The USB printer-class port status byte; negative where the transport has none. */
    default int getPortStatus() {
        return -1;
    }

    /** Closes it if there is one; a failure to close leaves nothing more to do. */
    static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    /** Writes and flushes the bytes; the count written, or -1. */
    static int writeAll(OutputStream out, byte[] data, int offset, int length) {
        try {
            out.write(data, offset, length);
            out.flush();
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Waits up to timeoutMs for input on a stream that can't time out itself, then reads it. */
    static int readAvailable(InputStream in, byte[] data, int offset, int length, int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (in.available() <= 0) {
                if (System.currentTimeMillis() >= deadline) return -2;
                Thread.sleep(10);
            }
            int n = in.read(data, offset, Math.min(length, in.available()));
            return n > 0 ? n : -1;
        } catch (IOException e) {
            return -1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
