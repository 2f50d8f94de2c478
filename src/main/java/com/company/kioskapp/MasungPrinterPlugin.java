/*
 * Exposes USB receipt printing to a Capacitor web layer. load() creates one UsbDriver and
 * registers a receiver for detach and permission broadcasts. getUSBPrinters lists attached devices
 * that pass a vendor/product ID check, connect opens one of them, and print or printContent send
 * encoded text through the same driver. State shared across calls is the driver, the single open
 * device in mConnectedDevice, and connectedPrinters, which backs getPrinterStatus. A USB device
 * must be connected before printing, while the Bluetooth and network methods only list or describe
 * printers and never connect.
 */
package com.company.kioskapp;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.pelnelin.UsbDriver;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(name = "MasungPrinterPlugin")
public class MasungPrinterPlugin extends Plugin {
    private static final String TAG = "MasungPrinterPlugin";
    /**
     * The same string is given to the PendingIntent handed to UsbDriver and to the receiver
     * filter; a broadcast sent through that intent only reaches mUsbReceiver if both stay
     * identical.
     */
    private static final String ACTION_USB_PERMISSION = "com.company.kioskapp.USB_PERMISSION";
    
    // Printer instances
    private UsbDriver mUsbDriver;
    /**
     * The one device opened by connect(), or null when nothing is open; disconnect, printContent
     * and the detach branch of the receiver all compare against it.
     */
    private UsbDevice mConnectedDevice;
    /**
     * Keyed by USB device name and holding the JSObject resolved by a successful connect; the mere
     * presence of a key is what getPrinterStatus reports as connected.
     */
    private Map<String, Object> connectedPrinters = new HashMap<>();
    
    
    @Override
    public void load() {
        super.load();
        
        // Initialize GLOBALSCOPE UsbDriver
        try {
            UsbManager manager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            
            // Without a USB service mUsbDriver stays null and the receiver is never registered,
            // which is why handleOnDestroy null-checks the driver and guards the unregister call.
            if (manager != null) {
                mUsbDriver = new UsbDriver(manager, getContext());
                
                // Set permission intent for USB device access
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(
                    getContext(), 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                // FLAG_IMMUTABLE is passed because current Android versions require every
                // PendingIntent to declare whether it is mutable.
                mUsbDriver.setPermissionIntent(mPermissionIntent);
                
                // Register USB receiver for device state changes
                IntentFilter filter = new IntentFilter();
                // Only detachment is filtered; a newly attached device shows up only when
                // getUSBPrinters reads the device list again.
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                filter.addAction(ACTION_USB_PERMISSION);
                
                // The overload taking an export flag exists only from API 33, so older versions
                // fall back to the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getContext().registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    getContext().registerReceiver(mUsbReceiver, filter);
                }
                
                Log.d(TAG, "GLOBALSCOPE USB Driver initialized successfully");
            } else {
                Log.e(TAG, "UsbManager is null - USB functionality will not be available");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize GLOBALSCOPE USB Driver", e);
        }
    }
    
    @Override
    protected void handleOnDestroy() {
        try {
            // Guarded because registration happens only when load() found a UsbManager, and
            // unregistering a receiver that was never registered throws IllegalArgumentException.
            getContext().unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver", e);
        }
        if (mUsbDriver != null) {
            // Closes whatever the driver has open; mConnectedDevice and connectedPrinters are not
            // cleared because the plugin itself is going away.
            mUsbDriver.closeUsbDevice();
        }
        super.handleOnDestroy();
    }
    
    // Tracks printer detachment and USB permission results
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is a field initializer, so it already exists when load() registers it;
            // only the detach branch changes plugin state.
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only the device stored by connect() is closed and cleared, with its status entry;
                // detaching any other USB device is ignored.
                if (usbDevice != null && usbDevice.equals(mConnectedDevice)) {
                    Log.d(TAG, "USB printer detached");
                    // mUsbDriver is non-null here because the receiver is registered only after
                    // the driver has been created in load().
                    mUsbDriver.closeUsbDevice();
                    // This is the same device-name key connect() stored, so getPrinterStatus
                    // reports false for it afterwards.
                    connectedPrinters.remove(mConnectedDevice.getDeviceName());
                    mConnectedDevice = null;
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                // Locks the receiver object, not the plugin, so this block does not serialize with
                // the plugin methods.
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A missing granted extra defaults to false and is logged as a denial; in
                    // either case nothing is opened here, so the caller must invoke connect again.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            Log.d(TAG, "USB permission granted for device: " + usbDevice.getDeviceName());
                        }
                    } else {
                        Log.d(TAG, "USB permission denied for device: " + usbDevice);
                    }
                }
            }
        }
    };
    
    @PluginMethod
    public void getUSBPrinters(PluginCall call) {
        try {
            JSArray printers = new JSArray();
            
            UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
            if (usbManager == null) {
                Log.w(TAG, "UsbManager is null");
                call.reject("USB not available on this device");
                return;
            }
            
            // The map is a current snapshot keyed by device name; an empty map resolves with an
            // empty printers array rather than rejecting.
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Log.d(TAG, "Found " + deviceList.size() + " USB devices");
            
            for (UsbDevice device : deviceList.values()) {
                Log.d(TAG, "USB Device: " + device.getDeviceName() + 
                           ", VendorID: 0x" + Integer.toHexString(device.getVendorId()) +
                           ", ProductID: 0x" + Integer.toHexString(device.getProductId()) +
                           ", Class: " + device.getDeviceClass());
                
                // Devices failing the vendor/product ID check are only logged and left out of the
                // result.
                boolean isPrinter = isSupportedMasungPrinter(device);
                
                if (isPrinter) {
                    JSObject printer = new JSObject();
                    // The IDs are zero-padded to four hex digits, so vendor 1305 and product 8213
                    // render as VID:0519 PID:2015.
                    printer.put("name", "GLOBALSCOPE Thermal Printer (" + 
                               String.format("VID:%04X PID:%04X", device.getVendorId(), device.getProductId()) + ")");
                    // The device name doubles as the address that connect looks up and that
                    // printContent and disconnect compare against.
                    printer.put("address", device.getDeviceName());
                    printer.put("type", "usb");
                    printer.put("vendorId", device.getVendorId());
                    printer.put("productId", device.getProductId());
                    printer.put("deviceClass", device.getDeviceClass());
                    // Reflects the driver's single connection, not this particular device: while
                    // any printer is open, every listed printer reports true.
                    printer.put("connected", mUsbDriver != null && mUsbDriver.isConnected());
                    printer.put("supported", true);
                    printers.put(printer);
                } else {
                    Log.d(TAG, "⚠️ Skipping unsupported device: VID:0x" + Integer.toHexString(device.getVendorId()) + 
                               " PID:0x" + Integer.toHexString(device.getProductId()));
                }
            }
            
            JSObject result = new JSObject();
            result.put("printers", printers);
            Log.d(TAG, "Returning " + printers.length() + " USB devices");
            Log.d(TAG, "Response JSON: " + result.toString());
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Error discovering USB printers", e);
            call.reject("Failed to discover USB printers: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void getBluetoothPrinters(PluginCall call) {
        try {
            JSArray printers = new JSArray();
            
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A missing adapter and a disabled radio both reject the call instead of resolving an
            // empty list.
            if (bluetoothAdapter == null) {
                call.reject("Bluetooth not available on this device");
                return;
            }
            
            if (!bluetoothAdapter.isEnabled()) {
                call.reject("Bluetooth is not enabled");
                return;
            }
            
            // Only already-paired devices are examined and no discovery scan is started, so an
            // unpaired printer never appears here.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            
            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                // Names are matched by lower-cased substring, so "POS-58" becomes "pos-58" and
                // matches; devices whose name is null are skipped.
                if (deviceName != null && (deviceName.toLowerCase().contains("printer") || 
                    deviceName.toLowerCase().contains("pos") || 
                    deviceName.toLowerCase().contains("thermal"))) {
                    
                    JSObject printer = new JSObject();
                    printer.put("name", deviceName);
                    printer.put("address", device.getAddress());
                    printer.put("type", "bluetooth");
                    // Always false, since no Bluetooth connection is ever opened by this class.
                    printer.put("connected", false);
                    printers.put(printer);
                }
            }
            
            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Error discovering Bluetooth printers", e);
            call.reject("Failed to discover Bluetooth printers: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void scanNetworkPrinters(PluginCall call) {
        try {
            // Network discovery is not implemented; always returns an empty list
            JSArray printers = new JSArray();
            
            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Error scanning network", e);
            call.reject("Failed to scan network: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void addNetworkPrinter(PluginCall call) {
        String ip = call.getString("ip");
        // The port falls back to 9100 when the call omits it.
        Integer port = call.getInt("port", 9100);
        
        if (ip == null || ip.isEmpty()) {
            call.reject("IP address is required");
            return;
        }
        
        // Only builds a descriptor from the inputs, with the address as ip and port joined by a
        // colon; nothing goes into connectedPrinters, and connect rejects this type as non-USB.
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
        
        // Both fields are required even though only the usb type is acted on further down.
        if (address == null || type == null) {
            call.reject("Address and type are required");
            return;
        }
        
        try {
            if ("usb".equals(type)) {
                // Find USB device
                UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
                HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                UsbDevice targetDevice = null;
                
                // Linear search by device name; if the device was unplugged after it was listed,
                // targetDevice stays null and the call rejects as not found.
                for (UsbDevice device : deviceList.values()) {
                    if (device.getDeviceName().equals(address)) {
                        targetDevice = device;
                        break;
                    }
                }
                
                if (targetDevice != null) {
                    // Validate this is a supported GLOBALSCOPE device
                    if (!isSupportedMasungPrinter(targetDevice)) {
                        call.reject("This device is not a supported GLOBALSCOPE printer. Supported: VID:0x519 with PID:0x2013 or 0x2015");
                        return;
                    }
                    
                    Log.d(TAG, "Connecting to GLOBALSCOPE printer: " + address + 
                              " (VID:0x" + Integer.toHexString(targetDevice.getVendorId()) + 
                              " PID:0x" + Integer.toHexString(targetDevice.getProductId()) + ")");
                    
                    // Sequence: usbAttached -> isUsbPermission -> openUsbDevice
                    if (mUsbDriver.usbAttached(targetDevice)) {
                        // A missing permission rejects at once rather than waiting for the
                        // permission broadcast, so a retry of connect is needed after access is
                        // granted.
                        if (mUsbDriver.isUsbPermission()) {
                            if (mUsbDriver.openUsbDevice(targetDevice)) {
                                // Set only after openUsbDevice succeeds, so a failed open leaves
                                // any earlier device reference unchanged.
                                mConnectedDevice = targetDevice;
                                Log.i(TAG, "✅ Successfully connected to GLOBALSCOPE USB printer: " + address);
                                
                                JSObject result = new JSObject();
                                result.put("success", true);
                                result.put("address", address);
                                result.put("type", type);
                                // The stored entry is the same object resolved to the caller, and
                                // its key is what getPrinterStatus later reports as connected.
                                connectedPrinters.put(address, result);
                                call.resolve(result);
                                return;
                            } else {
                                call.reject("Failed to open USB device");
                                return;
                            }
                        } else {
                            Log.d(TAG, "No USB permission - requesting...");
                            call.reject("USB permission required. Please grant permission and try connecting again.");
                            return;
                        }
                    } else {
                        call.reject("GLOBALSCOPE SDK did not recognize this device. Check VID/PID compatibility.");
                        return;
                    }
                } else {
                    call.reject("USB device not found: " + address);
                    return;
                }
            } else {
                call.reject("Only USB printers are currently supported");
                return;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Connection failed", e);
            call.reject("Failed to connect: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void disconnect(PluginCall call) {
        String address = call.getString("address");
        
        if (address == null) {
            call.reject("Address is required");
            return;
        }
        
        try {
            // The driver is closed only when the address names the open device; otherwise just the
            // status entry is dropped, and the call resolves success in both cases.
            if (mConnectedDevice != null && mConnectedDevice.getDeviceName().equals(address)) {
                mUsbDriver.closeUsbDevice();
                mConnectedDevice = null;
                Log.i(TAG, "Disconnected from USB printer: " + address);
            }
            
            connectedPrinters.remove(address);
            
            JSObject result = new JSObject();
            result.put("success", true);
            call.resolve(result);
            
        } catch (Exception e) {
            Log.e(TAG, "Disconnect failed", e);
            call.reject("Failed to disconnect: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void print(PluginCall call) {
        String content = call.getString("content");
        String address = call.getString("address");
        // type is optional; a null or non-usb type goes to the final rejection.
        String type = call.getString("type");
        
        if (content == null || address == null) {
            call.reject("Content and address are required");
            return;
        }
        
        Log.d(TAG, "Print request: type=" + type + ", address=" + address + ", contentLength=" + content.length());
        
        try {
            if ("usb".equals(type)) {
                // Unlike printContent, this checks only that the driver has some device open, not
                // that address names it; address appears only in the log.
                if (!mUsbDriver.isConnected()) {
                    call.reject("USB printer not connected. Please connect first.");
                    return;
                }
                
                // GBK keeps ASCII at one byte per character, so "ABC" gives 3 bytes while Chinese
                // characters take two; an unsupported charset throws and is rejected by the catch.
                byte[] data = content.getBytes("GBK");
                int result = mUsbDriver.write(data, data.length);
                
                // A non-negative return is taken as the count of bytes written and returned as
                // bytesSent; a negative one is passed back as an error code.
                if (result >= 0) {
                    Log.i(TAG, "✅ Print successful: " + result + " bytes sent");
                    JSObject response = new JSObject();
                    response.put("success", true);
                    response.put("bytesSent", result);
                    call.resolve(response);
                } else {
                    Log.e(TAG, "❌ Print failed: write returned " + result);
                    call.reject("Print failed: USB write error (code: " + result + ")");
                }
            } else {
                call.reject("Only USB printing is currently supported");
                return;
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Print exception", e);
            call.reject("Print failed: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void printContent(PluginCall call) {
        String address = call.getString("address");
        String content = call.getString("content");
        
        if (address == null || content == null) {
            call.reject("Address and content are required");
            return;
        }
        
        try {
            // The address must match the device opened by connect, so after a detach or a
            // disconnect the call rejects here before the driver is touched.
            if (mConnectedDevice == null || !mConnectedDevice.getDeviceName().equals(address)) {
                call.reject("Printer not connected: " + address);
                return;
            }
            
            // Check if device is still connected
            if (!mUsbDriver.isConnected()) {
                call.reject("USB printer connection lost");
                return;
            }
            
            // Send GBK-encoded content through the UsbDriver
            byte[] data = content.getBytes("GBK");
            int result = mUsbDriver.write(data, data.length);
            
            // Same result convention as print: non-negative means bytes sent, negative is reported
            // as an error.
            if (result >= 0) {
                Log.i(TAG, "Successfully printed " + result + " bytes to " + address);
                JSObject response = new JSObject();
                response.put("success", true);
                response.put("address", address);
                response.put("bytesSent", result);
                call.resolve(response);
            } else {
                call.reject("Print failed: writeData returned " + result);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Print failed", e);
            call.reject("Print failed: " + e.getMessage());
        }
    }
    
    @PluginMethod
    public void getPrinterStatus(PluginCall call) {
        String address = call.getString("address");
        
        if (address == null) {
            call.reject("Address is required");
            return;
        }
        
        try {
            // Status comes only from connectedPrinters with no query to the printer, so connected
            // and online always match and paperOk is a fixed true.
            boolean isConnected = connectedPrinters.containsKey(address);
            
            JSObject status = new JSObject();
            status.put("connected", isConnected);
            status.put("paperOk", true);
            status.put("online", isConnected);
            
            call.resolve(status);
            
        } catch (Exception e) {
            Log.e(TAG, "Status check failed", e);
            call.reject("Failed to get status: " + e.getMessage());
        }
    }
    
    // VID/PID validation for supported devices
    private boolean isSupportedMasungPrinter(UsbDevice device) {
        if (device == null) return false;
        
        int vendorId = device.getVendorId();
        int productId = device.getProductId();
        
        // Vendor ID: 0x0519 (1305 decimal)
        // Product ID: 0x2013 (8211 decimal) or 0x2015 (8213 decimal)
        boolean isSupported = (vendorId == 1305) && (productId == 8211 || productId == 8213);
        
        // Worked case: vendor 1305 with product 8212 fails the product test and returns false
        // without logging; only matches are logged.
        if (isSupported) {
            Log.d(TAG, "✅ Found supported GLOBALSCOPE printer: VID:0x" + 
                       Integer.toHexString(vendorId) + " PID:0x" + Integer.toHexString(productId));
        }
        
        return isSupported;
    }
    
}
