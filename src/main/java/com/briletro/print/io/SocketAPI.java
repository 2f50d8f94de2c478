/*
 * Carries printer bytes over one TCP socket to ip and port. openDevice connects within a
 * three-second limit, and each read sets its own timeout before reading. Write and read failures
 * come back as -1, and a read that times out comes back as -2.
 */
package com.briletro.print.io;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * A network printer over TCP (raw port, usually 9100).
 */
public class SocketAPI implements InterfaceAPI {

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private final String ip;
    private final int port;
    private Socket socket;

    public SocketAPI(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public int openDevice() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            // Turning off Nagle's algorithm sends each short command at once instead of holding it
            // back to gather more bytes.
            socket.setTcpNoDelay(true);
            return 0;
        } catch (IOException | IllegalArgumentException e) {
            socket = null;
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
        return socket != null && socket.isConnected() && !socket.isClosed();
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
            // A socket timeout of 0 would make read wait forever, so a timeoutMs of 0 is raised to
            // 1 ms.
            socket.setSoTimeout(Math.max(1, timeoutMs));
            int n = socket.getInputStream().read(data, offset, length);
            // read returns -1 at end of stream, and that maps to -1 here, the same as an I/O
            // error.
            return n > 0 ? n : -1;
        } catch (SocketTimeoutException e) {
            return -2;
        } catch (IOException e) {
            return -1;
        }
    }
}
