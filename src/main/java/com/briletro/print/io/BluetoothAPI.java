/*
 * Connects to a Bluetooth printer over an RFCOMM socket and moves bytes through the socket's
 * streams. checkDevice has to run first: it resolves the address to a device and hands unbonded
 * devices to BluetoothUtils.createBond. openDevice returns -2 while no device is set. setPin acts
 * only while the device is still unbonded. Reads poll the input stream through
 * InterfaceAPI.readAvailable because the socket stream has no read timeout of its own.
 */
package com.briletro.print.io;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.briletro.print.utils.BluetoothUtils;

import java.io.IOException;
import java.util.UUID;

/**
 * A Bluetooth printer over an RFCOMM socket on the serial port profile. checkDevice picks the
 * printer by address and bonds with it; setPin answers its pairing request.
 */
public class BluetoothAPI implements InterfaceAPI {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;
    private BluetoothDevice device;
    private BluetoothSocket socket;

    public BluetoothAPI(Context context) {
        this.context = context;
    }

    public void checkDevice(String address) {
        BluetoothAdapter adapter = adapter();
        // An invalid address or a missing adapter clears the device, so a later openDevice returns
        // -2 instead of reaching a device chosen earlier.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            device = null;
            return;
        }
        device = adapter.getRemoteDevice(address);
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            BluetoothUtils.createBond(device);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void setPin(String pin) {
        if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            BluetoothUtils.setPin(device, pin);
        }
    }

    @Override
    public int openDevice() {
        BluetoothAdapter adapter = adapter();
        if (device == null || adapter == null || !adapter.isEnabled()) return -2;
        try {
            // A running discovery scan slows the RFCOMM connect, so it is stopped first.
            adapter.cancelDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // connect blocks until the link is up or throws IOException.
            socket.connect();
            return 0;
        } catch (IOException | SecurityException e) {
            // Closing here drops the half-made socket, so isOpen reports false afterwards.
            closeDevice();
            return -1;
        }
    }

    @Override
    public void closeDevice() {
        InterfaceAPI.closeQuietly(socket);
        socket = null;
    }

    @Override
    public boolean isOpen() {
        return socket != null && socket.isConnected();
    }

    @Override
    public int writeBuffer(byte[] data, int offset, int length) {
        if (!isOpen()) return -1;
        try {
            return InterfaceAPI.writeAll(socket.getOutputStream(), data, offset, length);
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int readBuffer(byte[] data, int offset, int length, int timeoutMs) {
        if (!isOpen()) return -1;
        try {
            return InterfaceAPI.readAvailable(socket.getInputStream(), data, offset, length, timeoutMs);
        } catch (IOException e) {
            return -1;
        }
    }
}
