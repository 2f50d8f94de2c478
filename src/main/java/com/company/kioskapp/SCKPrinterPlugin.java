/*
 * Connects a Capacitor web layer to a thermal printer through one shared printer SDK handle. The
 * discovery methods return USB devices, paired Bluetooth devices and hand-entered network
 * endpoints as JS objects. Their address and type fields are what the caller later passes back to
 * connect. load must run first to obtain that handle; connect builds a transport for the requested
 * type, hands it to the handle and records each success in connectedPrinters. print and
 * getPrinterStatus act only on whatever the handle is connected to, so their address argument is
 * checked and logged but selects nothing. connect, disconnect, print and getPrinterStatus each
 * resolve their call from a newly started thread.
 */
package com.company.kioskapp;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.briletro.print.escpos.PrinterAPI;
import com.briletro.print.io.BluetoothAPI;
import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.io.SocketAPI;
import com.briletro.print.io.USBAPI;
import com.briletro.print.io.UsbNativeAPI;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@CapacitorPlugin(name = "SCKPrinterPlugin")
public class SCKPrinterPlugin extends Plugin {

    private static final String TAG = "SCKPrinterPlugin";
    /**
     * The single printer handle set in load. It stays null if getInstance throws, and connect and
     * print then reject. Only one printer connection exists at a time, whatever address a call
     * names.
     */
    private PrinterAPI mPrinter;
    /**
     * Set to true only when all three loadLibrary calls succeed.
     */
    private boolean nativeLibsLoaded = false;
    // connect and disconnect change it from their own worker threads.
    private Map<String, Object> connectedPrinters = new ConcurrentHashMap<>();

    @Override
    public void load() {
        // Capacitor calls this when it registers the plugin, before any plugin method runs.
        super.load();
        // Load ICOD native libraries before any printer operations
        try {
            // The libraries load in this order, and the first failure skips the rest. That failure
            // is only logged and leaves the flag false, so the PrinterAPI setup below still runs.
            System.loadLibrary("usb1.0");
            System.loadLibrary("serial_icod");
            System.loadLibrary("image_icod");
            nativeLibsLoaded = true;
            Log.i(TAG, "ICOD native libraries loaded successfully");
        } catch (UnsatisfiedLinkError e) {
            Log.w(TAG, "Failed to load ICOD native libraries", e);
        }

        // Initialize ICOD PrinterAPI
        try {
            // If getInstance throws, mPrinter stays null. If only setOutput throws, the instance
            // is kept and later calls use it.
            mPrinter = PrinterAPI.getInstance();
            // Enable printer output
            mPrinter.setOutput(true);
            Log.i(TAG, "ICOD PrinterAPI initialized, setOutput(true) enabled");
        } catch (Exception e) {
            Log.w(TAG, "Failed to initialize ICOD PrinterAPI", e);
        }
    }

    @PluginMethod
    public void getUSBPrinters(PluginCall call) {
        // Resolves { printers: [...] } with one entry per non-hub device that UsbManager reports,
        // followed by the auto-detect entry.
        try {
            JSArray printers = new JSArray();

            // Enumerate USB devices via UsbManager, skipping hubs (class 9)
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            // When no UsbManager is available, the loop is skipped and only the auto-detect entry
            // is returned.
            if (usbManager != null) {
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                Log.i(TAG, "UsbManager found " + deviceList.size() + " USB devices");

                for (UsbDevice device : deviceList.values()) {
                    int vendorId = device.getVendorId();
                    int productId = device.getProductId();
                    int deviceClass = device.getDeviceClass();

                    Log.i(TAG, "USB Device: " + device.getDeviceName() + ", VID: 0x" +
                        Integer.toHexString(vendorId) + ", PID: 0x" + Integer.toHexString(productId) +
                        ", Class: " + deviceClass);

                    // Skip hubs (class 9)
                    if (deviceClass == UsbConstants.USB_CLASS_HUB) {
                        continue;
                    }

                    JSObject printer = new JSObject();
                    // %04X pads to four uppercase hex digits. For example, vendorId 0x483 and
                    // productId 0x5740 give "SCK Thermal Printer (VID:0483 PID:5740)".
                    printer.put("name", "SCK Thermal Printer (" +
                        String.format("VID:%04X PID:%04X", vendorId, productId) + ")");
                    // The device name is the key connect later looks up in getDeviceList to open
                    // this exact device.
                    printer.put("address", device.getDeviceName());
                    printer.put("type", "usb");
                    printer.put("vendorId", vendorId);
                    printer.put("productId", productId);
                    printer.put("deviceClass", deviceClass);
                    // This reflects the shared handle, not this device, so every entry in the list
                    // carries the same value.
                    printer.put("connected", mPrinter != null && mPrinter.isConnect());
                    printer.put("supported", true);

                    printers.put(printer);
                }
            } else {
                Log.w(TAG, "UsbManager is null");
            }

            // Always append the ICOD native USB auto-detect entry
            JSObject nativeUsb = new JSObject();
            nativeUsb.put("name", "SCK Printer (USB Auto-detect)");
            // connect recognizes this value as the request to try USBAPI first and then fall back
            // to UsbNativeAPI.
            nativeUsb.put("address", "usb-native");
            nativeUsb.put("type", "usb");
            nativeUsb.put("vendorId", 0);
            nativeUsb.put("productId", 0);
            nativeUsb.put("connected", mPrinter != null && mPrinter.isConnect());
            nativeUsb.put("supported", true);
            printers.put(nativeUsb);

            JSObject result = new JSObject();
            result.put("printers", printers);
            Log.i(TAG, "Returning " + printers.length() + " USB entries (including auto-detect)");

            call.resolve(result);
        } catch (Exception e) {
            Log.w(TAG, "Error discovering USB printers", e);
            call.reject("Failed to discover USB printers: " + e.getMessage());
        }
    }

    /**
     * Returns paired devices only; no discovery scan is started, so an unpaired printer will not
     * appear.
     */
    @PluginMethod
    public void getBluetoothPrinters(PluginCall call) {
        try {
            JSArray printers = new JSArray();

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing or disabled adapter rejects the call rather than resolving an empty list.
            if (bluetoothAdapter == null) {
                call.reject("Bluetooth not available on this device");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                call.reject("Bluetooth is not enabled");
                return;
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            Log.i(TAG, "Found " + pairedDevices.size() + " paired Bluetooth devices");

            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                Log.i(TAG, "BT Device: " + deviceName + " (" + deviceAddress + ")");

                // Return all paired Bluetooth devices without filtering
                JSObject printer = new JSObject();
                // A device whose name is unavailable is still listed, labelled with its hardware
                // address.
                printer.put("name", deviceName != null ? deviceName : "Unknown (" + deviceAddress + ")");
                printer.put("address", deviceAddress);
                printer.put("type", "bluetooth");
                // This is false for every entry, even when the shared handle is connected over
                // Bluetooth.
                printer.put("connected", false);

                printers.put(printer);
            }

            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
        } catch (Exception e) {
            Log.w(TAG, "Error discovering Bluetooth printers", e);
            call.reject("Failed to discover Bluetooth printers: " + e.getMessage());
        }
    }

    @PluginMethod
    public void scanNetworkPrinters(PluginCall call) {
        // Resolves { printers: [] } without any network access, so network entries come only from
        // addNetworkPrinter.
        try {
            JSArray printers = new JSArray();
            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
        } catch (Exception e) {
            Log.w(TAG, "Error scanning network", e);
            call.reject("Failed to scan network: " + e.getMessage());
        }
    }

    @PluginMethod
    public void addNetworkPrinter(PluginCall call) {
        String ip = call.getString("ip");
        Integer port = call.getInt("port", 9100);
        if (ip == null || ip.isEmpty()) {
            call.reject("IP address is required");
            return;
        }
        JSObject printer = new JSObject();
        printer.put("name", "Network Printer (" + ip + ")");
        printer.put("address", ip + ":" + port);
        printer.put("type", "network");
        printer.put("ip", ip);
        printer.put("port", port);
        printer.put("connected", false);
        call.resolve(printer);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String address = call.getString("address");
        String type = call.getString("type");

        // Validation happens on the calling thread, so these rejections happen before any worker
        // starts.
        if (address == null || type == null) {
            call.reject("Address and type are required");
            return;
        }

        // Check if mPrinter is available
        if (mPrinter == null) {
            call.reject("ICOD PrinterAPI not initialized — native libs may have failed to load");
            return;
        }

        // Run all ICOD SDK calls on a background thread to avoid blocking the main thread
        new Thread(() -> {
            try {
                // Disconnect any existing connection before reconnecting
                if (mPrinter.isConnect()) {
                    Log.i(TAG, "Already connected, disconnecting first...");
                    mPrinter.disconnect();
                    SystemClock.sleep(500); // Give ICOD time to clean up
                }

                InterfaceAPI io = null;
                if ("usb".equals(type)) {
                    // Auto-detect: try USBAPI with activity first, then fall back to UsbNativeAPI
                    if ("usb-native".equals(address)) {
                        Log.i(TAG, "USB Auto-detect: trying USBAPI(activity) first");
                        try {
                            io = new USBAPI(getActivity());
                        } catch (Exception e) {
                            Log.w(TAG, "USBAPI(activity) failed, trying UsbNativeAPI", e);
                            io = null;
                        }
                        if (io != null) {
                            int usbRet = mPrinter.connect(io);
                            if (usbRet == 0 && mPrinter.isConnect()) {
                                Log.i(TAG, "USBAPI auto-discover connected successfully");
                                // This matches the one-second wait on the common success path
                                // before the call resolves.
                                SystemClock.sleep(1000);
                                JSObject result = new JSObject();
                                result.put("success", true);
                                result.put("address", address);
                                result.put("type", type);
                                connectedPrinters.put(address, result);
                                call.resolve(result);
                                return;
                            }
                            Log.i(TAG, "USBAPI failed (code=" + usbRet + "), falling back to UsbNativeAPI");
                            // Errors from this disconnect are ignored so the fallback can still
                            // proceed.
                            try { mPrinter.disconnect(); } catch (Exception ign) {}
                            SystemClock.sleep(300);
                        }
                        // Fall back to UsbNativeAPI for embedded boards
                        Log.i(TAG, "Creating UsbNativeAPI (embedded board USB)");
                        io = new UsbNativeAPI();
                    } else {
                        // Explicit USB device address — find and use it
                        Log.i(TAG, "Creating USBAPI for device: " + address);
                        // The address is looked up by device name. If the device is no longer
                        // attached, USBAPI is built from the activity alone and chooses the device
                        // itself.
                        UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                        UsbDevice usbDevice = null;
                        if (usbManager != null) {
                            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                            usbDevice = deviceList.get(address);
                        }
                        if (usbDevice != null) {
                            io = new USBAPI(getActivity(), usbDevice);
                        } else {
                            io = new USBAPI(getActivity());
                        }
                    }
                } else if ("bluetooth".equals(type)) {
                    Log.i(TAG, "Creating BluetoothAPI for address: " + address);
                    Activity activity = getActivity();
                    // Without an activity, the call is rejected from the worker and no transport
                    // is created.
                    if (activity == null) {
                        call.reject("Activity not available for Bluetooth connection");
                        return;
                    }
                    BluetoothAPI btApi = new BluetoothAPI(activity);
                    Log.i(TAG, "BluetoothAPI created, calling checkDevice(" + address + ")");
                    // The address is checked and a fixed PIN is set on the transport before the
                    // shared connect call below uses it.
                    btApi.checkDevice(address);
                    Log.i(TAG, "checkDevice done, calling setPin(0000)");
                    btApi.setPin("0000");
                    Log.i(TAG, "setPin done");
                    io = btApi;
                } else if ("network".equals(type)) {
                    String ip = address;
                    int port = 9100;
                    if (address.contains(":")) {
                        String[] parts = address.split(":");
                        ip = parts[0];
                        port = Integer.parseInt(parts[1]);
                    }
                    Log.i(TAG, "Creating SocketAPI for " + ip + ":" + port);
                    io = new SocketAPI(ip, port);
                }

                // This is reached when type is none of usb, bluetooth or network, for example
                // "serial".
                if (io == null) {
                    call.reject("Unsupported connection type: " + type);
                    return;
                }

                // Connect using ICOD SDK
                Log.i(TAG, "Calling mPrinter.connect() for type=" + type + ", address=" + address);
                // Success is decided by the return code only; isConnect() is read just for the log
                // line.
                int ret = mPrinter.connect(io);
                boolean connected = mPrinter.isConnect();
                Log.i(TAG, "mPrinter.connect() returned: " + ret + ", isConnect()=" + connected);

                if (ret == 0) {
                    // Give ICOD a moment to establish the connection
                    SystemClock.sleep(1000);

                    Log.i(TAG, "Connected to ICOD printer: " + address);
                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("address", address);
                    result.put("type", type);
                    // Entries are keyed by address. A second success for the same address replaces
                    // the earlier entry.
                    connectedPrinters.put(address, result);
                    call.resolve(result);
                } else {
                    // Provide meaningful error messages based on ICOD error codes
                    String errorMsg;
                    // Only -2 gets its own message; every other nonzero code is reported as it was
                    // returned.
                    if (ret == -2) {
                        errorMsg = "Printer device not found (code: -2)";
                    } else {
                        errorMsg = "Connection failed (code: " + ret + ")";
                    }
                    Log.w(TAG, errorMsg);
                    call.reject(errorMsg);
                }
            } catch (Exception e) {
                // Exceptions from transport constructors, checkDevice or setPin, port parsing or
                // the SDK connect all end here as a rejection.
                Log.w(TAG, "Connection exception for " + type + "/" + address, e);
                call.reject("Failed to connect: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // The address is used only to remove its connectedPrinters entry; the disconnect itself
        // acts on the shared handle.
        String address = call.getString("address");
        if (address == null) {
            call.reject("Address is required");
            return;
        }

        // Run on background thread to avoid blocking
        new Thread(() -> {
            try {
                // The shared link is closed whatever address was given. The map entry is removed
                // and the call resolves with success even when nothing was connected.
                if (mPrinter != null && mPrinter.isConnect()) {
                    mPrinter.disconnect();
                    Log.i(TAG, "Disconnected from ICOD printer: " + address);
                }
                connectedPrinters.remove(address);
                JSObject result = new JSObject();
                result.put("success", true);
                call.resolve(result);
            } catch (Exception e) {
                Log.w(TAG, "Disconnect failed", e);
                call.reject("Failed to disconnect: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void print(PluginCall call) {
        String content = call.getString("content");
        String address = call.getString("address");
        String type = call.getString("type");

        // type is not required; it is only logged.
        if (content == null || address == null) {
            call.reject("Content and address are required");
            return;
        }

        Log.i(TAG, "Print request: type=" + type + ", address=" + address +
              ", contentLength=" + content.length());

        // The connection check runs on the calling thread before the worker starts, so an
        // unconnected handle rejects at once.
        if (mPrinter == null || !mPrinter.isConnect()) {
            Log.w(TAG, "Print rejected: mPrinter=" + (mPrinter != null) +
                  ", isConnect=" + (mPrinter != null ? mPrinter.isConnect() : "N/A"));
            call.reject("ICOD printer not connected. Please connect first.");
            return;
        }

        // Run print on background thread to avoid blocking
        new Thread(() -> {
            try {
                // Replace Rupee symbol with Rs., then encode as GBK bytes for sendOrder()
                byte[] data = content.replace("\u20B9", "Rs.").getBytes("GBK");
                Log.i(TAG, "Sending " + data.length + " bytes via sendOrder()");
                int result = mPrinter.sendOrder(data);
                Log.i(TAG, "sendOrder() returned: " + result);

                // A negative return value is treated as an error
                if (result < 0) {
                    Log.w(TAG, "Print failed: sendOrder returned " + result);
                    call.reject("Print failed: ICOD SDK error (code: " + result + ")");
                } else {
                    Log.i(TAG, "Print successful, bytes: " + data.length);
                    JSObject response = new JSObject();
                    response.put("success", true);
                    response.put("bytesSent", data.length);
                    call.resolve(response);
                }
            } catch (Exception e) {
                Log.w(TAG, "Print exception", e);
                call.reject("Print failed: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void printContent(PluginCall call) {
        print(call);
    }

    @PluginMethod
    public void getPrinterStatus(PluginCall call) {
        String address = call.getString("address");
        if (address == null) {
            call.reject("Address is required");
            return;
        }

        // Run on background thread to avoid blocking
        new Thread(() -> {
            try {
                boolean isConnected = (mPrinter != null && mPrinter.isConnect());

                JSObject status = new JSObject();
                status.put("connected", isConnected);

                if (isConnected) {
                    try {
                        int statusCode = mPrinter.getStatus();
                        // Bit 3 (8) set means the printer is out of paper
                        boolean paperOk = (statusCode & 8) == 0;
                        status.put("paperOk", paperOk);
                        status.put("online", true);
                        status.put("statusCode", statusCode);
                    } catch (Exception e) {
                        // If the status query throws, paper and online are both reported as OK and
                        // statusCode is left out of the result.
                        Log.w(TAG, "getStatus() failed, assuming OK", e);
                        status.put("paperOk", true);
                        status.put("online", true);
                    }
                } else {
                    // When the handle is not connected, all three flags are false and no status
                    // query is made.
                    status.put("paperOk", false);
                    status.put("online", false);
                }

                call.resolve(status);
            } catch (Exception e) {
                Log.w(TAG, "Status check failed", e);
                call.reject("Failed to get status: " + e.getMessage());
            }
        }).start();
    }
}
