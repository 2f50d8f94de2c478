/*
 * Test helpers that register USB devices with Robolectric's UsbManager shadow and pair Bluetooth
 * devices on the default adapter's shadow, so the plugin and SDK tests can list, connect to and
 * print on devices without hardware.
 */
package com.company.kioskapp;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Set;

/** USB and Bluetooth devices for tests and examples under Robolectric. */
public final class Devices {

    private Devices() {
    }

    /** Attaches a device of that class, with one bulk OUT and IN interface of the same class. */
    public static UsbDevice attachUsb(Context context, String name, int vid, int pid, int deviceClass, boolean permission) {
        // Interface id 0 and alternate setting 0, then the device's own class, subclass 1 and
        // protocol 2.
        UsbInterface usbInterface = new UsbInterface(0, 0, name, deviceClass, 1, 2);
        // 0x01 has the direction bit clear (OUT) and 0x81 has it set (IN); both are bulk endpoints
        // with 64-byte packets.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, name, 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // pid is appended as a decimal int, so PID 0x2013 gives SN8211.
        String serial = "SN" + pid;
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, deviceClass, 0, 0, "maker", name, "1.0",
                new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        // The permission flag decides what UsbManager.hasPermission reports for this device;
        // calling addOrUpdateUsbDevice again with the same device updates it.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Enables Bluetooth and pairs a device with that address and name. */
    public static BluetoothDevice pairBluetooth(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Enabled on every call, since listing can reject while Bluetooth is off.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Copies the bonded set and adds to it, so devices paired by earlier calls stay bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }
}
