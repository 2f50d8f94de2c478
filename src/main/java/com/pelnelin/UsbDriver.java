package com.pelnelin;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.briletro.print.io.USBAPI;

/**
 * Masung's USB printer driver: the printers with VID 0x0519 and PID 0x2013 or 0x2015, opened
 * after the user grants permission, written through USBAPI's bulk transfers.
 */
public class UsbDriver {

    private static final int VENDOR_ID = 0x0519;
    private static final int PRODUCT_ID_1 = 0x2013;
    private static final int PRODUCT_ID_2 = 0x2015;

    private final UsbManager mManager;
    private final Context mContext;
    private PendingIntent mPermissionIntent;
    private UsbDevice mDevice;
    private USBAPI mUsbApi;

    public UsbDriver(UsbManager manager, Context context) {
        mManager = manager;
        mContext = context;
    }

    /** Where permission requests send their answer. */
    public void setPermissionIntent(PendingIntent permissionIntent) {
        mPermissionIntent = permissionIntent;
    }

    /** True for a Masung printer, which then becomes the driver's device. */
    public boolean usbAttached(UsbDevice device) {
        if (device == null || device.getVendorId() != VENDOR_ID
                || (device.getProductId() != PRODUCT_ID_1 && device.getProductId() != PRODUCT_ID_2)) {
            return false;
        }
        mDevice = device;
        return true;
    }

    /** True when the device may be opened; otherwise asks the user and answers false. */
    public boolean isUsbPermission() {
        if (mDevice == null) return false;
        if (mManager.hasPermission(mDevice)) return true;
        if (mPermissionIntent != null) mManager.requestPermission(mDevice, mPermissionIntent);
        return false;
    }

    public boolean openUsbDevice(UsbDevice device) {
        closeUsbDevice();
        USBAPI usbApi = new USBAPI(mContext, device);
        if (usbApi.openDevice() != 0) return false;
        mUsbApi = usbApi;
        return true;
    }

    public void closeUsbDevice() {
        if (mUsbApi != null) mUsbApi.closeDevice();
        mUsbApi = null;
    }

    public boolean isConnected() {
        return mUsbApi != null && mUsbApi.isOpen();
    }

    /** The count of bytes written, or a negative value. */
    public int write(byte[] data, int length) {
        return isConnected() ? mUsbApi.writeBuffer(data, 0, length) : -1;
    }
}
