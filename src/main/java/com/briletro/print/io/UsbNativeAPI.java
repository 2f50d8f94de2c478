/*
 * Treats the kernel printer node /dev/usb/lp0 as a file and holds one output stream and one input
 * stream on it. A missing node gives -2, and reads poll through InterfaceAPI.readAvailable.
 */
package com.briletro.print.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A printer on an embedded board's kernel USB printer node, written and read as a file.
 */
public class UsbNativeAPI implements InterfaceAPI {

    private static final String DEVICE_NODE = "/dev/usb/lp0";

    private FileInputStream in;
    private FileOutputStream out;

    @Override
    public int openDevice() {
        File node = new File(DEVICE_NODE);
        if (!node.exists()) return -2;
        try {
            // If opening the input stream fails after the output stream has opened, closeDevice in
            // the catch closes the output stream too.
            out = new FileOutputStream(node);
            in = new FileInputStream(node);
            return 0;
        } catch (IOException | SecurityException e) {
            closeDevice();
            return -1;
        }
    }

    @Override
    public void closeDevice() {
        InterfaceAPI.closeQuietly(in);
        InterfaceAPI.closeQuietly(out);
        in = null;
        out = null;
    }

    @Override
    public boolean isOpen() {
        // Only the output stream is checked, because openDevice and closeDevice set or clear both
        // streams together.
        return out != null;
    }

    @Override
    public int writeBuffer(byte[] data, int offset, int length) {
        return out == null ? -1 : InterfaceAPI.writeAll(out, data, offset, length);
    }

    @Override
    public int readBuffer(byte[] data, int offset, int length, int timeoutMs) {
        return in == null ? -1 : InterfaceAPI.readAvailable(in, data, offset, length, timeoutMs);
    }
}
