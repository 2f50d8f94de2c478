/*
 * Tests SerialPort against a pseudo-terminal pair opened through the C library with JNA, so no
 * serial hardware is needed. Each test gets a fresh master descriptor and a SerialPort opened on
 * the slave's path, then moves bytes across one end and checks them at the other. The native
 * library is loaded once for the class before any port is made, and teardown closes the port
 * before the master.
 */
package com.talrenia.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Library;
import com.sun.jna.Native;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    /** The C library's pseudo-terminal calls. */
    interface LibC extends Library {
        LibC INSTANCE = Native.load("c", LibC.class);

        int posix_openpt(int flags);

        int grantpt(int fd);

        int unlockpt(int fd);

        String ptsname(int fd);

        long write(int fd, byte[] buf, long count);

        long read(int fd, byte[] buf, long count);

        int close(int fd);
    }

    private static final int O_RDWR_NOCTTY = 0x2 | 0x100;

    private int master;
    private SerialPort port;

    /** Harmless beside SCKPrinterPlugin.load(): both tests share one sandbox class loader. */
    @BeforeClass
    public static void loadLibrary() {
        System.loadLibrary("serial_icod");
    }

    @Before
    public void openPty() throws Exception {
        master = LibC.INSTANCE.posix_openpt(O_RDWR_NOCTTY);
        assertTrue(master >= 0);
        // grantpt and unlockpt must both run before the slave named by ptsname can be opened;
        // their return values are not checked here.
        LibC.INSTANCE.grantpt(master);
        LibC.INSTANCE.unlockpt(master);
        port = new SerialPort(new File(LibC.INSTANCE.ptsname(master)), 115200, 0);
        // On a JVM the descriptor can't be wrapped in a stream, so open answers false after opening.
        assertFalse(port.open(0));
        assertTrue(port.getFd() >= 0);
    }

    @After
    public void closePty() throws Exception {
        port.close();
        LibC.INSTANCE.close(master);
    }

    private void sendFromMaster(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        // The whole string must go out in one write call, or the assertion fails.
        assertEquals(bytes.length, LibC.INSTANCE.write(master, bytes, bytes.length));
    }

    @Test
    public void bytesWrittenArriveAtTheOtherEnd() throws Exception {
        assertEquals(5, port.write("hello".getBytes(StandardCharsets.US_ASCII), 5));
        ByteBuffer direct = ByteBuffer.allocateDirect(8).put("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(3, port.write(direct, 3));
        StringBuilder got = new StringBuilder();
        byte[] chunk = new byte[16];
        // The pty may hand back the two writes in pieces, so reading loops until all 8 bytes (5
        // from "hello" plus 3 from "abc") have come; n > 0 stops a failed read or end of stream
        // from looping forever.
        while (got.length() < 8) {
            long n = LibC.INSTANCE.read(master, chunk, chunk.length);
            assertTrue(n > 0);
            got.append(new String(chunk, 0, (int) n, StandardCharsets.US_ASCII));
        }
        assertEquals("helloabc", got.toString());
    }

    @Test
    public void bytesSentAreReadBackAfterPollSaysTheyWait() throws Exception {
        assertEquals(0, port.poll(50));
        sendFromMaster("ping");
        // poll answers 1 once input is waiting and 0 when its timeout passes with none, as the 50
        // ms call above shows.
        assertEquals(1, port.poll(1000));
        byte[] buffer = new byte[2];
        // The two-byte buffer takes only "pi", which leaves "ng" for the direct read; the final
        // poll of 0 shows that input was then drained.
        assertEquals(2, port.read(buffer));
        assertEquals("pi", new String(buffer, StandardCharsets.US_ASCII));
        ByteBuffer direct = ByteBuffer.allocateDirect(16);
        assertEquals(2, port.read(direct));
        // get(0) reads by absolute index, so it does not depend on where read left the buffer's
        // position.
        assertEquals('n', direct.get(0));
        assertEquals(0, port.poll(50));
    }

    @Test
    public void flushDropsWaitingInput() throws Exception {
        sendFromMaster("junk");
        assertEquals(1, port.poll(1000));
        port.flush(0);
        assertEquals(0, port.poll(50));
    }

    @Test
    public void closeMarksThePortClosed() throws Exception {
        port.close();
        assertEquals(-1, port.getFd());
        // After close, read and poll both report -1 instead of throwing.
        assertEquals(-1, port.read(new byte[4]));
        assertEquals(-1, port.poll(10));
    }

    @Test
    public void aNegativeReadSizeIsRefused() throws Exception {
        // A second port on the same slave path; open with a negative argument fails, so no
        // descriptor is kept and getFd stays -1.
        SerialPort other = new SerialPort(new File(port.getName()), 9600, 0);
        assertFalse(other.open(-1));
        assertEquals(-1, other.getFd());
    }
}
