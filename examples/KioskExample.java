import com.company.kioskapp.Devices;
import com.company.kioskapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import standin.PrinterStandIn;

/**
 * Starts the kiosk app under Robolectric and plays a file of lines (-Dcalls=FILE):
 *   printer PORT [n=byte ...]      starts the printer stand-in on 127.0.0.1
 *   usb NAME VID PID CLASS          attaches a USB device (permission granted)
 *   bluetooth ADDRESS NAME          enables Bluetooth and pairs a device
 *   Plugin.method {json}            calls a plug-in; prints what it resolved or rejected
 */
@RunWith(RobolectricTestRunner.class)
public class KioskExample {

    @Test
    public void play() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PrinterStandIn printer = null;
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls", "examples/kiosk-calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "printer":
                    printer = PrinterStandIn.start(Integer.parseInt(words[1]), Arrays.copyOfRange(words, 2, words.length));
                    break;
                case "usb":
                    Devices.attachUsb(activity, words[1], Integer.decode(words[2]), Integer.decode(words[3]),
                            Integer.decode(words[4]), true);
                    break;
                case "bluetooth":
                    Devices.pairBluetooth(words[1], line.split("\\s+", 3)[2]);
                    break;
                default:
                    String[] call = line.split("\\s+", 2);
                    String[] target = call[0].split("\\.");
                    System.out.println(activity.callPlugin(target[0], target[1], call.length > 1 ? call[1] : "{}", 20000));
            }
        }
        controller.destroy();
        if (printer != null) printer.close();
    }
}
