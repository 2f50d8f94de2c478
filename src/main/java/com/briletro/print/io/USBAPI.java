/*
 * Opens a USB printer through the Android USB host and moves bytes by bulk transfer on its
 * printer-class interface. openDevice takes the device given at construction, or else the first
 * attached device with such an interface. It then asks for permission if that is missing, claims
 * the interface and finds its bulk endpoints. Only when all of that succeeds are connection and
 * printerInterface set, so isOpen and every transfer depend on it. getPortStatus sends the printer
 * class GET_PORT_STATUS control request on the same claimed interface.
 */
package com.briletro.print.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A printer on the Android USB host: bulk transfers on the device's printer-class interface.
 * Without a device given, the first attached device with such an interface is taken.
 */
public class USBAPI implements InterfaceAPI {

    private static final String ACTION_USB_PERMISSION = "com.briletro.print.USB_PERMISSION";
    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final int MAX_TRANSFER = 16384;
    /** USB printer class request GET_PORT_STATUS: class, interface, device to host. */
    private static final int GET_PORT_STATUS = 1;
    /**
     * USB_DIR_IN 0x80, USB_TYPE_CLASS 0x20 and recipient interface 0x01 together give
     * bmRequestType 0xA1.
     */
    private static final int PORT_STATUS_REQUEST_TYPE =
            UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01;

    private final Context context;
    private final UsbManager manager;
    private final UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface printerInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    public USBAPI(Context context) {
        this(context, null);
    }

    public USBAPI(Context context, UsbDevice device) {
        this.context = context;
        this.manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.device = device;
    }

    @Override
    public int openDevice() {
        UsbDevice target = device;
        if (target == null && manager != null) {
            for (UsbDevice attached : manager.getDeviceList().values()) {
                if (printerInterface(attached) != null) {
                    target = attached;
                    break;
                }
            }
        }
        UsbInterface usbInterface = target == null ? null : printerInterface(target);
        if (usbInterface == null) return -2;
        // The permission answer arrives later and asynchronously, so this call returns -1 right
        // away; a later openDevice can pass this check once permission is granted.
        if (!manager.hasPermission(target)) {
            manager.requestPermission(target, PendingIntent.getBroadcast(context, 0,
                    new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE));
            return -1;
        }
        UsbDeviceConnection opened = manager.openDevice(target);
        if (opened == null) return -1;
        // Passing true forces the claim, detaching a kernel driver that holds the interface.
        if (!opened.claimInterface(usbInterface, true)) {
            opened.close();
            return -1;
        }
        outEndpoint = null;
        inEndpoint = null;
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Only bulk endpoints count, and if there are several in one direction, the last one
            // found is kept.
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = endpoint;
            } else {
                inEndpoint = endpoint;
            }
        }
        // Without an out endpoint nothing can be printed, so the interface is released and the
        // connection closed before returning -1. A missing in endpoint is allowed and only makes
        // reads return -1.
        if (outEndpoint == null) {
            opened.releaseInterface(usbInterface);
            opened.close();
            return -1;
        }
        connection = opened;
        printerInterface = usbInterface;
        return 0;
    }

    private static UsbInterface printerInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return usbDevice.getInterface(i);
            }
        }
        return null;
    }

    @Override
    public void closeDevice() {
        if (connection != null) {
            connection.releaseInterface(printerInterface);
            connection.close();
        }
        connection = null;
    }

    @Override
    public boolean isOpen() {
        return connection != null;
    }

    @Override
    public int writeBuffer(byte[] data, int offset, int length) {
        if (connection == null) return -1;
        int sent = 0;
        while (sent < length) {
            // Large buffers go out in pieces of at most 16384 bytes; for example, 40000 bytes go
            // out as 16384, 16384 and 7232.
            int n = connection.bulkTransfer(outEndpoint, data, offset + sent,
                    Math.min(MAX_TRANSFER, length - sent), WRITE_TIMEOUT_MS);
            // A transfer that fails or moves nothing ends the write with -1, even if earlier
            // pieces were already sent.
            if (n <= 0) return -1;
            sent += n;
        }
        return sent;
    }

    @Override
    public int readBuffer(byte[] data, int offset, int length, int timeoutMs) {
        if (connection == null || inEndpoint == null) return -1;
        int n = connection.bulkTransfer(inEndpoint, data, offset, length, timeoutMs);
        // A timeout and a transfer error both come back as -2, which PrinterAPI.readIO treats as
        // no reply.
        return n > 0 ? n : -2;
    }

    @Override
    public int getPortStatus() {
        if (connection == null) return -1;
        byte[] status = new byte[1];
        int n = connection.controlTransfer(PORT_STATUS_REQUEST_TYPE, GET_PORT_STATUS, 0,
                printerInterface.getId(), status, 1, WRITE_TIMEOUT_MS);
        return n < 1 ? -1 : status[0] & 0xFF;
    }
}
