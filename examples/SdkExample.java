import android.content.Context;
import android.os.SystemClock;

import com.briletro.print.escpos.BellPrinterAPI;
import com.briletro.print.escpos.L60CPrinterAPI;
import com.briletro.print.escpos.T200PrinterAPI;
import com.briletro.print.io.SocketAPI;
import com.briletro.print.utils.TSCStatusDescribe;
import com.google.zxing.BarcodeFormat;
import com.pelnelin.JNAData1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PrinterStandIn;

/**
 * Drives the printer SDK against a printer at -Dprinter=HOST:PORT, or against the printer stand-in
 * started here, and prints each return code.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        String address = System.getProperty("printer");
        PrinterStandIn standIn = null;
        if (address == null) {
            standIn = PrinterStandIn.start(0, "17=0x01");
            address = "127.0.0.1:" + standIn.port();
        }
        String host = address.split(":")[0];
        int port = Integer.parseInt(address.split(":")[1]);
        Context context = RuntimeEnvironment.getApplication();

        BellPrinterAPI bell = BellPrinterAPI.getInstance(context);
        System.out.println("bell connect: " + bell.connect(new SocketAPI(host, port)));
        System.out.println("bell init: " + bell.init());
        bell.printString("Receipt 0001", "GBK", true);
        bell.printQRCode("https://example.com/r/0001", 6, false);
        System.out.println("bell cutPaper (0x06 = ACK): " + bell.cutPaper());

        L60CPrinterAPI l60c = L60CPrinterAPI.getInstance(context);
        l60c.canvasSize(60, 40);
        l60c.canvasText("Label 0001", 10, 10);
        l60c.canvasBarCode("0001", BarcodeFormat.CODE_128, 200, 60, 1, 10, 60, 0);
        l60c.canvasQrCode("https://example.com/l/0001", 120, 300, 10, 0);
        l60c.canvasBar(10, 280, 440, 6);
        describe("l60c canvasPrinter", l60c.canvasPrinter(1));
        describe("l60c take-paper sensor", l60c.getTakePaperState());
        describe("l60c gap sensor", l60c.getGapState());
        describe("l60c lever sensor", l60c.getBoxOpenState());
        describe("l60c paper sensor", l60c.getLackPaperState());
        describe("l60c command set", l60c.getCmdType());

        T200PrinterAPI t200 = T200PrinterAPI.getInstance(context);
        System.out.println("t200 queryStatus: " + t200.queryStatus((byte) 1));

        JNAData1.INSTANCE.Data1Release();
        System.out.println("JNAData1 Data1PrintQrcode: " + JNAData1.INSTANCE.Data1PrintQrcode("https://example.com", 6, 1, 2));
        System.out.println("JNAData1 data: " + JNAData1.INSTANCE.Data1GetPrintDataA());

        Thread.sleep(2000);
        System.out.println("disconnect: " + t200.disconnect());
        if (standIn != null) standIn.close();
    }

    /**
     * Prints the label, the raw code and TSCStatusDescribe's text for that code in brackets, one
     * line per call.
     */
    private static void describe(String what, int code) {
        System.out.println(what + ": " + code + " (" + TSCStatusDescribe.getStatusDescribe(code) + ")");
    }
}
