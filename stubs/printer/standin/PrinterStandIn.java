/*
 * Stand-in for the receipt/label printer itself, which can't be had here: a TCP printer on
 * 127.0.0.1 that prints what it receives as hex and answers queries from its own state:
 * DLE EOT n with sensor n's byte (0x12 unless set), BEL with its status byte, GS I 65/66/67 with
 * its version, maker and type, GS ( E fn 4 with a memory switch (fn 3 changes them), the L60C
 * command-set query (GS ( A 02 00 00 08) and switch (ESC # # X C M D '0'|'1'), Bell frames
 * (ACK 0x06 when their CRC-32 matches, NAK 0x15 when not) and T200 frames (checksum checked; ESC < n
 * sets its ticket type, answered with it in two bytes, low first; ESC K n gets no answer; GS V B
 * gets a 7-byte cut reply; any other frame, those whose command bytes are empty too, gets the
 * 11-byte status frame, which carries the ticket type and ends with the issuing step, 0x34 0x20
 * (issued) unless set: T200PrinterAPI sends several head commands with no command bytes, so they
 * can't be told apart).
 *
 * Alone: java stubs/printer/standin/PrinterStandIn.java PORT [n=byte ...]
 * where n is a DLE EOT sensor number (4=0x7E), "bel", "t200" (the T200 head's status byte) or
 * "t200step" (its issuing step, two bytes, e.g. 0x3534).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class PrinterStandIn implements Closeable {

    private static final int DEFAULT_SENSOR = 0x12;

    private final ServerSocket server;
    private final Map<Integer, Integer> sensors = new HashMap<>();
    private final int[] switches = new int[9];
    private int bellStatus = 0x00;
    private int t200Status = 0x00;
    private int ticketType = 0x01;
    private int t200Step = 0x3420;
    private boolean tscCommands = false;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private PrinterStandIn(int port, String... settings) throws IOException {
        for (String setting : settings) {
            String[] pair = setting.split("=", 2);
            int value = Integer.decode(pair[1]);
            if (pair[0].equals("bel")) bellStatus = value;
            else if (pair[0].equals("t200")) t200Status = value;
            else if (pair[0].equals("t200step")) t200Step = value;
            else sensors.put(Integer.decode(pair[0]), value);
        }
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "printer-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts listening on 127.0.0.1 (port 0 picks a free one). */
    public static PrinterStandIn start(int port, String... settings) throws IOException {
        return new PrinterStandIn(port, settings);
    }

    public static void main(String[] args) throws Exception {
        PrinterStandIn printer = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("printer stand-in listening on 127.0.0.1:" + printer.port());
        Thread.currentThread().join();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Everything received so far, over every connection. */
    public synchronized byte[] received() {
        return received.toByteArray();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> serve(socket), "printer-connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        byte[] pending = new byte[0];
        try (socket; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                System.out.println("printer <- " + hex(chunk, 0, n));
                synchronized (this) {
                    received.write(chunk, 0, n);
                }
                pending = Arrays.copyOf(pending, pending.length + n);
                System.arraycopy(chunk, 0, pending, pending.length - n, n);
                int pos = 0, used;
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                while (pos < pending.length && (used = command(pending, pos, reply)) > 0) {
                    pos += used;
                }
                pending = Arrays.copyOfRange(pending, pos, pending.length);
                if (reply.size() > 0) {
                    System.out.println("printer -> " + hex(reply.toByteArray(), 0, reply.size()));
                    out.write(reply.toByteArray());
                    out.flush();
                }
            }
        } catch (IOException e) {
            System.out.println("printer: connection closed (" + e.getMessage() + ")");
        }
    }

    /** The length of the command at pos, 0 when it hasn't fully arrived; its answer goes to reply. */
    private synchronized int command(byte[] b, int pos, ByteArrayOutputStream reply) {
        int avail = b.length - pos;
        int c = b[pos] & 0xFF;
        int x = avail > 1 ? b[pos + 1] & 0xFF : -1;
        switch (c) {
            case 0x07:
                reply.write(bellStatus);
                return 1;
            case 0x10:
                if (avail < 3) return 0;
                if (x == 0x04) reply.write(sensors.getOrDefault(b[pos + 2] & 0xFF, DEFAULT_SENSOR));
                return 3;
            case 0x01:
                return bellFrame(b, pos, avail, reply);
            case '!':
                return t200Frame(b, pos, avail, reply);
            case 0x1B:
                return escCommand(b, pos, avail, x);
            case 0x1D:
                return gsCommand(b, pos, avail, x, reply);
            case 0x1C:
                return fsCommand(b, pos, avail, x);
            default:
                return 1;
        }
    }

    /** 0x01, length (2 bytes), CRC-32 (4 bytes), payload, 0x02; anything else is a plain byte. */
    private int bellFrame(byte[] b, int pos, int avail, ByteArrayOutputStream reply) {
        if (avail < 3) return 0;
        int length = (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF);
        if (avail < length + 8) return 0;
        if (b[pos + length + 7] != 0x02) return 1;
        CRC32 crc = new CRC32();
        crc.update(b, pos + 7, length);
        long sent = (b[pos + 3] & 0xFFL) << 24 | (b[pos + 4] & 0xFF) << 16 | (b[pos + 5] & 0xFF) << 8 | (b[pos + 6] & 0xFF);
        reply.write(crc.getValue() == sent ? 0x06 : 0x15);
        return length + 8;
    }

    /** '!', address, 0xFF, ' ', length, command, checksum of all before it, 0x16. */
    private int t200Frame(byte[] b, int pos, int avail, ByteArrayOutputStream reply) {
        if (avail < 5) return 0;
        if ((b[pos + 2] & 0xFF) != 0xFF || b[pos + 3] != ' ') return 1;
        int length = b[pos + 4] & 0xFF;
        if (avail < length + 7) return 0;
        if (b[pos + length + 6] != 0x16) return 1;
        int sum = 0;
        for (int i = pos; i < pos + length + 5; i++) sum += b[i] & 0xFF;
        if ((sum & 0xFF) != (b[pos + length + 5] & 0xFF)) return length + 7;
        boolean cut = length == 4 && b[pos + 5] == 0x1D && b[pos + 6] == 0x56 && b[pos + 7] == 0x42;
        int esc = length == 3 && b[pos + 5] == 0x1B ? b[pos + 6] : 0;
        if (esc == '<') {
            ticketType = b[pos + 7] & 0xFF;
            reply.writeBytes(new byte[]{(byte) ticketType, 0});
        } else if (cut) {
            reply.writeBytes(new byte[]{'!', 0x55, 0x05, 0x30, 0x00, 0x00, 0x16});
        } else if (esc != 'K') {
            reply.writeBytes(new byte[]{'!', (byte) t200Status, (byte) (ticketType & 0x0F), 0, 0, 0, 0x55, 0x04, (byte) (t200Step >> 8), (byte) t200Step, 0x16});
        }
        return length + 7;
    }

    private int escCommand(byte[] b, int pos, int avail, int x) {
        if (avail < 2) return 0;
        switch (x) {
            case '#':
                if (avail < 8) return 0;
                if (new String(b, pos + 2, 5, StandardCharsets.US_ASCII).equals("#XCMD")) {
                    tscCommands = b[pos + 7] == '1';
                    return 8;
                }
                return 2;
            case 'a': case 'J': case '3': case 'E': case 'K': case 'e': case 'd': case '!': case '-':
            case 'M': case 't': case 'R': case '{': case 'V': case 'G': case '<':
                return avail < 3 ? 0 : 3;
            case '$':
                return avail < 4 ? 0 : 4;
            case 'W':
                return avail < 10 ? 0 : 10;
            default:
                return 2;
        }
    }

    private int gsCommand(byte[] b, int pos, int avail, int x, ByteArrayOutputStream reply) {
        if (avail < 3) return 0;
        int m = b[pos + 2] & 0xFF;
        switch (x) {
            case 'I':
                String info = m == 65 ? "STANDIN-1.0" : m == 66 ? "STANDIN" : m == 67 ? "ESC/POS STAND-IN" : null;
                if (info != null) {
                    reply.write(0x5F);
                    reply.writeBytes(info.getBytes(StandardCharsets.US_ASCII));
                    reply.write(0);
                }
                return 3;
            case '(': {
                if (avail < 5) return 0;
                int total = 5 + (b[pos + 3] & 0xFF) + ((b[pos + 4] & 0xFF) << 8);
                if (avail < total) return 0;
                if (m == 'E') memorySwitches(b, pos + 5, pos + total, reply);
                if (m == 'A' && total == 7 && b[pos + 6] == 0x08) {
                    reply.writeBytes((tscCommands ? "TSC" : "ESC").getBytes(StandardCharsets.US_ASCII));
                    reply.write(0x00);
                } else if (m == 'A') {
                    System.out.println("printer: self-test page");
                }
                return total;
            }
            case 'v': {
                if (avail < 8) return 0;
                int total = 8 + ((b[pos + 4] & 0xFF) | (b[pos + 5] & 0xFF) << 8) * ((b[pos + 6] & 0xFF) | (b[pos + 7] & 0xFF) << 8);
                return avail < total ? 0 : total;
            }
            case 'k':
                if (m >= 65) {
                    if (avail < 4) return 0;
                    int total = 4 + (b[pos + 3] & 0xFF);
                    return avail < total ? 0 : total;
                }
                for (int i = pos + 3; i < b.length; i++) if (b[i] == 0) return i - pos + 1;
                return 0;
            case 'V':
                return m == 65 || m == 66 || m == 97 || m == 98 ? (avail < 4 ? 0 : 4) : 3;
            case 'L': case '$':
                return avail < 4 ? 0 : 4;
            case 0x0C:
                return 2;
            default:
                return 3;
        }
    }

    /** fn 4 (a): answers "7!", switch a's bits 8 to 1 as '0'/'1', NUL; fn 3 (a b8..b1)...: sets them. */
    private void memorySwitches(byte[] b, int from, int to, ByteArrayOutputStream reply) {
        int fn = b[from] & 0xFF;
        if (fn == 4 && to - from >= 2) {
            int value = switches[(b[from + 1] & 0xFF) % switches.length];
            reply.writeBytes(new byte[]{0x37, 0x21});
            for (int bit = 7; bit >= 0; bit--) reply.write((value >> bit & 1) == 1 ? '1' : '0');
            reply.write(0);
        } else if (fn == 3) {
            for (int i = from + 1; i + 8 < to; i += 9) {
                int no = (b[i] & 0xFF) % switches.length;
                for (int bit = 7; bit >= 0; bit--) {
                    byte v = b[i + 8 - bit];
                    if (v == '1') switches[no] |= 1 << bit;
                    else if (v == '0') switches[no] &= ~(1 << bit);
                }
            }
        }
    }

    private int fsCommand(byte[] b, int pos, int avail, int x) {
        if (avail < 2) return 0;
        if (x == 'p') return avail < 4 ? 0 : 4;
        if (x != 'q') return 2;
        if (avail < 3) return 0;
        int at = pos + 3;
        for (int i = 0; i < (b[pos + 2] & 0xFF); i++) {
            if (b.length < at + 4) return 0;
            at += 4 + ((b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8) * ((b[at + 2] & 0xFF) | (b[at + 3] & 0xFF) << 8) * 8;
        }
        return b.length < at ? 0 : at - pos;
    }

    static String hex(byte[] bytes, int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < to; i++) sb.append(i > from ? " " : "").append(String.format("%02X", bytes[i] & 0xFF));
        return sb.toString();
    }
}
