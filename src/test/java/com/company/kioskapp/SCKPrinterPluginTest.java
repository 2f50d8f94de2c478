/*
 * Robolectric tests of the SCKPrinterPlugin through a fresh MainActivity, connecting over TCP to a
 * PrinterStandIn on localhost, to USB devices attached with Devices, or to paired Bluetooth
 * devices. They check listing, connect errors, GBK printing with the rupee sign rewritten, status
 * reading and disconnect. The plugin keeps one connection, so tearDown disconnects it, destroys
 * the activity and closes the PrinterStandIn after every test.
 */
package com.company.kioskapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbConstants;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class SCKPrinterPluginTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PrinterStandIn printer;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Any address serves: as disconnectDropsTheConnectionSoPrintRejects shows, disconnect
        // drops the connection whatever address it names.
        call("disconnect", "{address: 'any'}");
        controller.destroy();
        // printer stays null in tests that never start a PrinterStandIn.
        if (printer != null) printer.close();
    }

    private PluginCall call(String method, String options) throws Exception {
        return activity.callPlugin("SCKPrinterPlugin", method, options, 20000);
    }

    private JSObject resolved(String method, String options) throws Exception {
        PluginCall call = call(method, options);
        assertEquals(null, call.getRejected());
        return call.getResolved();
    }

    private void connectToStandIn(String... settings) throws Exception {
        printer = PrinterStandIn.start(0, settings);
        // The network address is host and port joined by a colon, the same form addNetworkPrinter
        // returns.
        resolved("connect", "{type: 'network', address: '127.0.0.1:" + printer.port() + "'}");
    }

    @Test
    public void startingTheAppLoadsTheIcodNativeLibraries() {
        // The plugin logs this message under its own tag while the activity is set up.
        assertTrue(ShadowLog.getLogsForTag("SCKPrinterPlugin").stream()
                .anyMatch(log -> log.msg.equals("ICOD native libraries loaded successfully")));
    }

    @Test
    public void listsUsbPrintersWithoutHubsAndTheAutoDetectEntry() throws Exception {
        Devices.attachUsb(activity, "/dev/bus/usb/001/002", 0x0FE6, 0x811E, UsbConstants.USB_CLASS_PRINTER, true);
        Devices.attachUsb(activity, "/dev/bus/usb/001/003", 0x05E3, 0x0610, UsbConstants.USB_CLASS_HUB, true);
        JSONArray printers = resolved("getUSBPrinters", "{}").getJSONArray("printers");
        // The hub is left out, leaving the printer and the auto-detect entry.
        assertEquals(2, printers.length());
        // The name carries VID and PID as four uppercase hex digits each, and usb-native comes
        // after the attached printer.
        assertEquals("SCK Thermal Printer (VID:0FE6 PID:811E)", printers.getJSONObject(0).getString("name"));
        assertEquals("usb-native", printers.getJSONObject(1).getString("address"));
    }

    @Test
    public void listsEveryPairedBluetoothDeviceAndRejectsWhenBluetoothIsOff() throws Exception {
        Devices.pairBluetooth("00:11:22:33:44:55", "Headset");
        JSONArray printers = resolved("getBluetoothPrinters", "{}").getJSONArray("printers");
        // Unlike the Masung plugin, a paired headset is listed too.
        assertEquals("00:11:22:33:44:55", printers.getJSONObject(0).getString("address"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Once the adapter is disabled the same call rejects.
        assertEquals("Bluetooth is not enabled", call("getBluetoothPrinters", "{}").getRejected());
    }

    @Test
    public void scansNoNetworkPrinters() throws Exception {
        assertEquals(0, resolved("scanNetworkPrinters", "{}").getJSONArray("printers").length());
    }

    @Test
    public void addsANetworkPrinterWithTheDefaultPortAndRequiresAnIp() throws Exception {
        // Without a port the address gets 9100; an empty ip rejects like a missing one.
        assertEquals("10.0.0.5:9100", resolved("addNetworkPrinter", "{ip: '10.0.0.5'}").getString("address"));
        assertEquals("IP address is required", call("addNetworkPrinter", "{ip: ''}").getRejected());
    }

    @Test
    public void printsOverTheNetworkInGbkWithRupeesAsRs() throws Exception {
        connectToStandIn();
        String address = "127.0.0.1:" + printer.port();
        // The Java text \\n reaches the options as backslash-n, which the options parser reads as
        // a newline.
        JSObject printed = resolved("print", "{content: '\u20B95 \u4F60\u597D\\n', address: '" + address + "', type: 'network'}");
        // "Rs.5 " is 5 bytes, the two characters 4 in GBK and the newline 1, so 10 bytes are
        // expected.
        byte[] expected = "Rs.5 \u4F60\u597D\n".getBytes("GBK");
        assertEquals(expected.length, printed.getInt("bytesSent"));
        resolved("printContent", "{content: 'x', address: '" + address + "'}");
        // Polls up to 100 times at 50 ms until more than the first job's bytes have arrived.
        for (int i = 0; i < 100 && printer.received().length <= expected.length; i++) Thread.sleep(50);
        byte[] received = printer.received();
        assertArrayEquals(expected, Arrays.copyOf(received, expected.length));
        // The first job's bytes arrive unchanged and the x of printContent follows directly, so
        // nothing is added between the two jobs.
        assertEquals('x', received[expected.length]);
    }

    @Test
    public void statusReadsThePaperBitFromThePrinter() throws Exception {
        connectToStandIn("4=0x7E");
        JSObject status = resolved("getPrinterStatus", "{address: 'any'}");
        assertTrue(status.getBoolean("connected"));
        // The status byte 0x7E is passed through as statusCode and gives paperOk false.
        assertFalse(status.getBoolean("paperOk"));
        assertEquals(0x7E, status.getInt("statusCode"));
    }

    @Test
    public void disconnectDropsTheConnectionSoPrintRejects() throws Exception {
        connectToStandIn();
        // A disconnect with an unrelated address still drops the connection.
        resolved("disconnect", "{address: 'other'}");
        assertFalse(resolved("getPrinterStatus", "{address: 'any'}").getBoolean("connected"));
        assertEquals("ICOD printer not connected. Please connect first.",
                call("print", "{content: 'x', address: 'any'}").getRejected());
    }

    @Test
    public void connectsToAUsbDeviceByName() throws Exception {
        Devices.attachUsb(activity, "/dev/bus/usb/001/002", 0x0FE6, 0x811E, UsbConstants.USB_CLASS_PRINTER, true);
        // A USB address is the device name that Devices.attachUsb registered.
        resolved("connect", "{type: 'usb', address: '/dev/bus/usb/001/002'}");
        assertEquals(2, resolved("print", "{content: 'ok', address: '/dev/bus/usb/001/002'}").getInt("bytesSent"));
    }

    @Test
    public void usbNativeWithNoDeviceRejectsAsNotFound() throws Exception {
        // usb-native with nothing attached rejects with code -2 in the message.
        assertEquals("Printer device not found (code: -2)",
                call("connect", "{type: 'usb', address: 'usb-native'}").getRejected());
    }

    @Test
    public void connectsToAPairedBluetoothPrinterAndPrints() throws Exception {
        Devices.pairBluetooth("00:11:22:33:44:66", "BT Printer");
        // A bonded device with that address is enough for connect; print then reports 2 bytes for
        // 'ok'.
        resolved("connect", "{type: 'bluetooth', address: '00:11:22:33:44:66'}");
        assertEquals(2, resolved("print", "{content: 'ok', address: '00:11:22:33:44:66'}").getInt("bytesSent"));
    }

    @Test
    public void connectRejectsAnUnknownType() throws Exception {
        assertEquals("Unsupported connection type: serial", call("connect", "{type: 'serial', address: 'x'}").getRejected());
        // Leaving out the address gives the combined required-fields message.
        assertEquals("Address and type are required", call("connect", "{type: 'usb'}").getRejected());
    }
}
