/*
 * Robolectric tests that drive the printer SDK singletons against a PrinterStandIn listening on
 * localhost, judging them by their return values and by the raw bytes that reach its socket, plus
 * checks of the barcode, status-text and Bluetooth helpers. Each socket test first calls connect,
 * which starts a PrinterStandIn and links the shared PrinterAPI connection to it, and only then
 * uses the Bell, L60C or T200 APIs. disconnectFirst and tearDown drop that connection around every
 * test so none carries over. USB behaviour goes through ShadowPortStatus instead, whose static
 * value a test sets before the call that reads it.
 */
package com.briletro.print.escpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

import com.briletro.print.io.SocketAPI;
import com.briletro.print.utils.BarCode128Utils;
import com.briletro.print.utils.BluetoothUtils;
import com.briletro.print.utils.TSCStatusDescribe;
import com.company.kioskapp.Devices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SdkTest.ShadowPortStatus.class)
public class SdkTest {

    /** The printer's answer to the USB printer-class GET_PORT_STATUS request. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPortStatus extends ShadowUsbDeviceConnection {
        /**
         * Static, so it keeps its value across tests in the same run; only the print-order test
         * sets it, and it has to be set before the call that reads it.
         */
        static int portStatus;

        /**
         * Request type, request, value and index are all ignored, so every control transfer on a
         * shadowed connection gets this one byte, and returning 1 reports one byte transferred.
         */
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            buffer[0] = (byte) portStatus;
            return 1;
        }
    }

    /**
     * Robolectric's application, which each SDK singleton takes in getInstance.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private PrinterStandIn printer;

    /**
     * PrinterAPI is a singleton, so a connection left over from an earlier test is dropped before
     * this one starts.
     */
    @Before
    public void disconnectFirst() {
        PrinterAPI.getInstance().disconnect();
    }

    @After
    public void tearDown() throws Exception {
        // Disconnects before the PrinterStandIn closes; printer stays null for tests that never
        // call connect, hence the check.
        PrinterAPI.getInstance().disconnect();
        if (printer != null) printer.close();
    }

    /**
     * Settings go unchanged to PrinterStandIn.start, port 0 is passed and the listening port read
     * back with port(), and PrinterAPI.connect has to return 0 or the test fails here.
     */
    private void connect(String... settings) throws Exception {
        printer = PrinterStandIn.start(0, settings);
        assertEquals(0, PrinterAPI.getInstance().connect(new SocketAPI("127.0.0.1", printer.port())));
    }

    private String awaitReceived(byte[] expected) throws InterruptedException {
        return awaitReceived(expected, 0);
    }

    /** Waits up to 10 s until the stand-in has received the bytes and at least `after` more. */
    private String awaitReceived(byte[] expected, int after) throws InterruptedException {
        // ISO-8859-1 maps each byte to exactly one char and back, so indexOf matches raw byte
        // sequences and char counts equal byte counts.
        String wanted = new String(expected, StandardCharsets.ISO_8859_1);
        // 200 polls with 50 ms sleeps give the 10 s limit.
        for (int i = 0; i < 200; i++) {
            String got = new String(printer.received(), StandardCharsets.ISO_8859_1);
            int at = got.indexOf(wanted);
            // The substring starts at the match, so callers index their payload from the start of
            // expected; the raster check, for one, reads pixels from offset 8.
            if (at >= 0 && got.length() >= at + wanted.length() + after) return got.substring(at);
            Thread.sleep(50);
        }
        throw new AssertionError("not received: " + wanted);
    }

    @Test
    public void bellCutSendsTheQueueFramedWithAMatchingCrcAndReturnsTheReplyByte() throws Exception {
        // Text printed before init is expected to be absent afterwards, so init discards what was
        // already queued; cutPaper returns the printer's reply byte, 0x06 here.
        connect();
        BellPrinterAPI bell = BellPrinterAPI.getInstance(context);
        bell.printString("dropped");
        assertEquals(0, bell.init());
        bell.printString("kept", "GBK", true);
        bell.printQRCode("https://example.com", 4, false);
        // Three data bytes give the store command a length of 6 (pL 6, pH 0): the three function
        // bytes 0x30 0x50 0x30 plus the data; the print command carries only its three function
        // bytes.
        bell.printPDFCode("PDF", 1, 2, 5);
        assertEquals(0x06, bell.cutPaper());
        String got = awaitReceived("kept\n".getBytes(StandardCharsets.US_ASCII));
        assertTrue(!got.contains("dropped"));
        // PDF417 data goes with the store function (fn 80) before the print function (fn 81).
        awaitReceived(new byte[]{0x1D, 0x28, 0x6B, 6, 0, 0x30, 0x50, 0x30, 'P', 'D', 'F', 0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x51, 0x30});
    }

    @Test
    public void bellReportsVersionAndSendsFirmwareInBlocks() throws Exception {
        connect();
        BellPrinterAPI bell = BellPrinterAPI.getInstance(context);
        // The version string is the PrinterStandIn's reply.
        assertEquals("STANDIN-1.0", bell.getPrinterVersion());
        List<Integer> progress = new ArrayList<>();
        // The listener gets each progress value, and the list keeps them in order.
        bell.setmFirmwareListener(progress::add);
        // 2500 zero bytes give three progress reports ending at 100, so the image is sent in
        // several blocks rather than at once.
        assertEquals(0, bell.updateFirmware(new ByteArrayInputStream(new byte[2500])));
        assertEquals(List.of(40, 81, 100), progress);
    }

    @Test
    public void l60cReadsItsFourSensors() throws Exception {
        connect("17=0x01", "6=0x16", "2=0x16", "4=0x72");
        L60CPrinterAPI l60c = L60CPrinterAPI.getInstance(context);
        // TSCStatusDescribe turns the same code 4 that getTakePaperState returns into its text,
        // tying the sensor result to the status table.
        assertEquals(4, l60c.getTakePaperState());
        assertEquals(7, l60c.getGapState());
        assertEquals(9, l60c.getBoxOpenState());
        assertEquals(11, l60c.getLackPaperState());
        assertEquals("防取传感器：正常可打印", TSCStatusDescribe.getStatusDescribe(4));
    }

    @Test
    public void l60cSwitchesCommandSetAndMemorySwitches() throws Exception {
        connect();
        L60CPrinterAPI l60c = L60CPrinterAPI.getInstance(context);
        assertEquals(2, l60c.getCmdType());
        // The value passed to setCmdType and the one getCmdType then reports differ: 1 in, 3 out,
        // while the call itself returns 1.
        assertEquals(1, l60c.setCmdType(1));
        assertEquals(3, l60c.getCmdType());
        // setSwitchValue returns 0 and the change shows in getSwitch1Value as 4.
        assertEquals(0, l60c.setSwitchValue(1, 3, true));
        assertEquals(4, l60c.getSwitch1Value());
    }

    @Test
    public void l60cCanvasPrintsARasterOfTheDrawnCanvas() throws Exception {
        connect();
        L60CPrinterAPI l60c = L60CPrinterAPI.getInstance(context);
        l60c.canvasSize(60, 40);
        // Printing twice after one canvasSize gives -6 on the second call, and a freshly sized
        // canvas with nothing drawn gives -7.
        l60c.canvasPrinter(1);
        assertEquals(-6, l60c.canvasPrinter(1));
        l60c.canvasSize(60, 40);
        assertEquals(-7, l60c.canvasPrinter(1));

        l60c.canvasSize(60, 40);
        l60c.canvasText("Label", 10, 10);
        l60c.canvasQrCode("QR", 100, 300, 10, 0);
        l60c.canvasBar(10, 200, 400, 8);
        assertEquals(0, l60c.canvasPrinter(1));
        // (60 - 3) * 8 = 456 dots, 57 bytes a row; 40 * 8 = 320 rows.
        String raster = awaitReceived(new byte[]{0x1D, 0x76, 0x30, 0x00, 57, 0, 0x40, 0x01}, 57 * 320);
        // Bytes 8 to 8 + 18240 are the rows; any nonzero byte means the text, QR code or bar set
        // at least one dot.
        assertTrue("the canvas has dark dots", raster.substring(8, 8 + 57 * 320).chars().anyMatch(c -> c != 0));
    }

    @Test
    public void l60cLabelsRejectTallImagesAndSendTscText() throws Exception {
        connect();
        L60CPrinterAPI l60c = L60CPrinterAPI.getInstance(context);
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // A 64 by 64 bitmap with arguments 320 and 481 is refused with -6.
        assertEquals(-6, l60c.escPrintLabel(bitmap, 320, 481, 0));
        // labelDrawText returns 1 and sends a TSC TEXT line ending in CR LF, in which the 135
        // appears as rotation 90 and the 11 as the multipliers 1,1.
        assertEquals(1, l60c.labelDrawText(10, 20, 3, 135, 0, 11, "Hi"));
        awaitReceived("TEXT 10,20,\"3\",90,1,1,\"Hi\"\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void t200FramesCarryTheirChecksumAndStatusDecidesTheOutcome() throws Exception {
        connect();
        T200PrinterAPI t200 = T200PrinterAPI.getInstance(context);
        assertEquals(0, t200.queryStatus((byte) 5));
        // The frame for printer 5 ends with a checksum: 0x21 + 0x05 + 0xFF + 0x20 + 0x00 = 0x145,
        // whose low byte 0x45 follows the body, then 0x16.
        awaitReceived(new byte[]{'!', 5, (byte) 0xFF, ' ', 0, 0x45, 0x16});
        assertEquals(0, t200.issueTicket((byte) 5));
        // With default settings setTicketType returns the type it was given, 2 here and 3 below.
        assertEquals(2, t200.setTicketType((byte) 2, (byte) 5));
        assertEquals(1, t200.retreat((byte) 5, 3));
        assertEquals(3, t200.setTicketType((byte) 3, (byte) 5));
        // tearDown disconnects and closes this PrinterStandIn, so the next connect starts a fresh
        // one with new settings.
        tearDown();

        connect("t200=0x01");
        // With the t200 setting both calls give -11 instead of 0.
        assertEquals(-11, t200.queryStatus((byte) 5));
        assertEquals(-11, t200.issueTicket((byte) 5));
        tearDown();

        // An unknown final step is no confirmed ticket; a step reported forever gives up.
        connect("t200step=0x3400");
        assertEquals(-99, t200.issueTicket((byte) 5));
        // Each step setting needs its own PrinterStandIn, hence tearDown between the two cases.
        tearDown();
        connect("t200step=0x3534");
        assertEquals(-99, t200.issueTicket((byte) 5));
    }

    @Test
    public void printOrderFollowsTheUsbPortStatus() throws Exception {
        OrderPrinterAPI order = OrderPrinterAPI.getInstance(context);
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // With no USB device attached printOrder returns -101 before any port status is read.
        assertEquals(-101, order.printOrder(bitmap));

        // A printer-class device with VID 0x0FE6, PID 0x811E and permission granted, whose control
        // transfers ShadowPortStatus then answers.
        Devices.attachUsb(context, "/dev/bus/usb/001/002", 0x0FE6, 0x811E, UsbConstants.USB_CLASS_PRINTER, true);
        ShadowPortStatus.portStatus = 0x18;
        // Port status 0x18 gives 100 and 0x30 gives -202, so printOrder's result follows the byte
        // returned by the status request.
        assertEquals(100, order.printOrder(bitmap));
        ShadowPortStatus.portStatus = 0x30;
        assertEquals(-202, order.printOrder(bitmap));
    }

    @Test
    public void barCode128SwitchesBetweenCodeSetsCAndB() {
        // Code set C packs digit pairs into one byte each, 12 and 34, and {B switches back for the
        // letter; 73 selects CODE128 in GS k and n = 7 counts the bytes from {C to A, before the
        // closing 0x0A.
        assertArrayEquals(new byte[]{0x1D, 0x6B, 73, 7, '{', 'C', 12, 34, '{', 'B', 'A', 0x0A},
                BarCode128Utils.gainBarCode128("1234A", "C"));
        // With letters first and an odd digit run, only 12 goes into code C and the 3 returns to
        // code B, giving n = 10.
        assertArrayEquals(new byte[]{0x1D, 0x6B, 73, 10, '{', 'B', 'A', 'B', '{', 'C', 12, '{', 'B', '3', 0x0A},
                BarCode128Utils.gainBarCode128("AB123", "C"));
    }

    @Test
    public void tscStatusDescribesUnknownCodes() {
        // 12 lies outside the status table and -7 is no known error code, and each gets its own
        // fallback text.
        assertEquals("状态码异常", TSCStatusDescribe.getStatusDescribe(12));
        assertEquals("未知错误码", TSCStatusDescribe.getStatusDescribe(-7));
    }

    @Test
    public void bluetoothUtilsBondAndSetThePinOnTheDevice() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        // The shadow decides the bond result; setCreatedBond(true) makes createBond report
        // success.
        shadowOf(device).setCreatedBond(true);
        assertTrue(BluetoothUtils.createBond(device));
        assertTrue(BluetoothUtils.setPin(device, "1234"));
        // setPin has to store the PIN on the device, which the shadow hands back as bytes.
        assertArrayEquals("1234".getBytes(), shadowOf(device).getPin());
    }
}
