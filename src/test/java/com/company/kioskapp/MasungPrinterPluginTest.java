/*
 * Robolectric tests of the MasungPrinterPlugin, called by name through a MainActivity built for
 * each test, with USB printers attached through Devices. They cover listing, the permission round
 * trip, connect, print and disconnect, and how a detach broadcast and the activity's destruction
 * change later calls. Connection state lives in the plugin, so a test connects through
 * connectMasung or its own calls before printing, and each broadcast is followed by idling the
 * main looper so receivers run before the next assertion.
 */
package com.company.kioskapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MasungPrinterPluginTest {

    private static final String MASUNG = "/dev/bus/usb/001/004";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup runs create, start and resume, so MainActivity has registered both plugins before
        // any call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private PluginCall call(String method, String options) throws Exception {
        // Returns the PluginCall whether it resolved or rejected; callers read getRejected for the
        // error text.
        return activity.callPlugin("MasungPrinterPlugin", method, options, 5000);
    }

    private JSObject resolved(String method, String options) throws Exception {
        PluginCall call = call(method, options);
        // A rejection fails the test here, with its message shown against the expected null.
        assertEquals(null, call.getRejected());
        return call.getResolved();
    }

    private UsbDevice connectMasung() throws Exception {
        // VID 0x0519 and PID 0x2013 with permission granted, so connect resolves without asking
        // the user.
        UsbDevice device = Devices.attachUsb(activity, MASUNG, 0x0519, 0x2013, UsbConstants.USB_CLASS_PRINTER, true);
        resolved("connect", "{type: 'usb', address: '" + MASUNG + "'}");
        return device;
    }

    /** Status reports the Masung printer as not connected, and print finds the driver closed. */
    private void assertDisconnected() throws Exception {
        assertFalse(resolved("getPrinterStatus", "{address: '" + MASUNG + "'}").getBoolean("connected"));
        // print ignores the address 'x' for USB and looks only at the driver, so this message
        // shows the driver itself is closed.
        assertEquals("USB printer not connected. Please connect first.",
                call("print", "{type: 'usb', content: 'ok', address: 'x'}").getRejected());
    }

    private void broadcast(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // caller asserts.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsOnlyMasungVidAndPids() throws Exception {
        // Only this device matches both vendor 0x0519 and a supported PID: the next has PID
        // 0x2014, the third the right PID under another vendor.
        Devices.attachUsb(activity, MASUNG, 0x0519, 0x2013, UsbConstants.USB_CLASS_PRINTER, true);
        Devices.attachUsb(activity, "/dev/bus/usb/001/005", 0x0519, 0x2014, UsbConstants.USB_CLASS_PRINTER, true);
        Devices.attachUsb(activity, "/dev/bus/usb/001/006", 0x0FE6, 0x2013, UsbConstants.USB_CLASS_PRINTER, true);
        JSONArray printers = resolved("getUSBPrinters", "{}").getJSONArray("printers");
        assertEquals(1, printers.length());
        assertEquals(MASUNG, printers.getJSONObject(0).getString("address"));
        // Connecting the unsupported PID is refused with the supported IDs named in the message.
        assertEquals("This device is not a supported GLOBALSCOPE printer. Supported: VID:0x519 with PID:0x2013 or 0x2015",
                call("connect", "{type: 'usb', address: '/dev/bus/usb/001/005'}").getRejected());
    }

    @Test
    public void listsPairedBluetoothPrintersByName() throws Exception {
        Devices.pairBluetooth("00:11:22:33:44:55", "Headset");
        Devices.pairBluetooth("00:11:22:33:44:66", "POS-58");
        JSONArray printers = resolved("getBluetoothPrinters", "{}").getJSONArray("printers");
        // Of the two paired devices only POS-58 is listed; the headset is left out.
        assertEquals(1, printers.length());
        assertEquals("POS-58", printers.getJSONObject(0).getString("name"));
    }

    @Test
    public void scansNoNetworkPrintersAndEchoesAnAddedOne() throws Exception {
        assertEquals(0, resolved("scanNetworkPrinters", "{}").getJSONArray("printers").length());
        // The added printer's address is ip and port joined by a colon; an options object without
        // ip rejects.
        assertEquals("10.0.0.7:9101", resolved("addNetworkPrinter", "{ip: '10.0.0.7', port: 9101}").getString("address"));
        assertEquals("IP address is required", call("addNetworkPrinter", "{}").getRejected());
    }

    @Test
    public void connectAsksForPermissionThenSucceedsOnceGranted() throws Exception {
        // Attached without permission, so the first connect rejects and asks the user.
        UsbDevice device = Devices.attachUsb(activity, MASUNG, 0x0519, 0x2015, UsbConstants.USB_CLASS_PRINTER, false);
        assertEquals("USB permission required. Please grant permission and try connecting again.",
                call("connect", "{type: 'usb', address: '" + MASUNG + "'}").getRejected());

        UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Grants permission in the shadow so hasPermission turns true; the broadcast alone would
        // not change what the manager reports.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        // The action has to match the plugin's permission intent for its receiver to act on the
        // answer.
        broadcast(new Intent("com.company.kioskapp.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        resolved("connect", "{type: 'usb', address: '" + MASUNG + "'}");
        assertTrue(resolved("getPrinterStatus", "{address: '" + MASUNG + "'}").getBoolean("online"));
    }

    @Test
    public void printsAndPrintsContentToTheConnectedDevice() throws Exception {
        connectMasung();
        // Two CJK characters give 4 bytes, two per character, where UTF-8 would give 6.
        assertEquals(4, resolved("print", "{type: 'usb', content: '\u4F60\u597D', address: 'x'}").getInt("bytesSent"));
        assertEquals(2, resolved("printContent", "{content: 'ok', address: '" + MASUNG + "'}").getInt("bytesSent"));
        // printContent checks the address against the connected device, unlike print, so another
        // address rejects.
        assertEquals("Printer not connected: other", call("printContent", "{content: 'ok', address: 'other'}").getRejected());
        assertEquals("Only USB printing is currently supported",
                call("print", "{type: 'network', content: 'ok', address: 'x'}").getRejected());
    }

    @Test
    public void disconnectOfAnotherAddressKeepsTheConnection() throws Exception {
        connectMasung();
        // A disconnect naming another address leaves the Masung connection open, as the
        // printContent that follows shows.
        resolved("disconnect", "{address: 'other'}");
        resolved("printContent", "{content: 'ok', address: '" + MASUNG + "'}");
        resolved("disconnect", "{address: '" + MASUNG + "'}");
        assertDisconnected();
    }

    @Test
    public void detachClearsTheDeviceSoPrintContentRejects() throws Exception {
        UsbDevice device = connectMasung();
        // Detaching the connected device makes printContent fail with its address named.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("Printer not connected: " + MASUNG,
                call("printContent", "{content: 'ok', address: '" + MASUNG + "'}").getRejected());
        assertDisconnected();
    }

    @Test
    public void afterDestroyTheDriverIsClosedAndTheReceiverNoLongerHearsDetach() throws Exception {
        UsbDevice device = connectMasung();
        // destroy closes the driver and stops the detach receiver, which the next broadcast shows.
        controller.destroy();
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        // A receiver that still heard the detach would clear the device: "Printer not connected".
        assertEquals("USB printer connection lost",
                call("printContent", "{content: 'ok', address: '" + MASUNG + "'}").getRejected());
    }

    @Test
    public void connectRejectsUnknownDevicesAndTypes() throws Exception {
        // An address with no attached device is rejected with that address, and a non-USB type is
        // refused.
        assertEquals("USB device not found: /dev/none", call("connect", "{type: 'usb', address: '/dev/none'}").getRejected());
        assertEquals("Only USB printers are currently supported",
                call("connect", "{type: 'bluetooth', address: 'x'}").getRejected());
    }
}
