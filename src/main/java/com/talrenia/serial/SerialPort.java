/*
 * Wraps a serial device file for native access. The constructor records the path, baud rate and
 * flags. When the file is not both readable and writable, it first tries to take the file over
 * through su. open() asks the native layer for a descriptor and wraps it in a FileInputStream. The
 * read, write, flush, break, read-flag and poll calls check the shared fd first, and return -1 or
 * do nothing while the port is closed. close() resets fd, so open must succeed before any I/O
 * works.
 */
package com.talrenia.serial;

import android.util.Log;

import com.briletro.print.log.Logger;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public class SerialPort {

    private static final String TAG = "SerialPort";

    private final String mName;
    private int mBaudRate;
    private int mFlag;

    /**
     * -1 marks the port as closed; open sets it, close resets it, and isOpen tests it.
     */
    private int fd = -1;

    private FileInputStream mFileInputStream;
    /**
     * Cleared only when the su step throws; open then returns false without calling native_open.
     */
    private boolean isPermission = true;

    public int getFd() {
        return fd;
    }

    public SerialPort(File device, int baudrate, int flags) {
        // The su step runs only when a read or write right is missing; a device that is already
        // usable skips it.
        if (!device.canRead() || !device.canWrite()) {
            try {
                // 使用系统修改权限
                Process p = Runtime.getRuntime().exec("su"); //申请获得超级用户（root）权限
                // 把设备交给本应用 (uid), 只有本应用可读写
                String cmd = "chown " + android.os.Process.myUid() + " " + device.getAbsolutePath() + "\n"
                        + "chmod 600 " + device.getAbsolutePath() + "\n" + "exit\n";
                // Sends one script to su's stdin: chown to this app's uid, chmod 600, then exit so
                // that su ends and waitFor can return.
                p.getOutputStream().write(cmd.getBytes());
                // Closing stdin sends the buffered commands; su would otherwise wait for them.
                p.getOutputStream().close();

                if ((p.waitFor() != 0) || (!device.canRead()) || !device.canWrite()) {
                    // 仍无读写权限时不抛异常，继续执行
                }
                p.destroy();
            } catch (Exception e) {
                e.printStackTrace();
                // Only an exception marks the port unusable; a nonzero su exit or still-missing
                // rights leave isPermission true.
                isPermission = false;
            }
        }
        mName = device.getAbsolutePath();
        mBaudRate = baudrate;
        mFlag = flags;

    }

    public FileInputStream getFileInputStream() {
        return mFileInputStream;
    }

    /**
     * 打开串口
     */
    public boolean open(int readsize) throws IOException {
        if (!isPermission) {
            Log.i(TAG, "open: 没有权限读取");
            return false;
        }
        // Negative sizes are rejected before the native open; zero is passed through.
        if (readsize < 0) {
            Logger.e("open 参数不对 readSize", readsize);
            return false;
        }
        // A negative result leaves fd negative, so isOpen keeps treating the port as closed.
        fd = native_open(mName, mBaudRate, mFlag, readsize);

        if (fd < 0) {
            Log.i(TAG, "open: 打开失败");
            return false;
        }

        try {
            FileDescriptor fileDescriptor = new FileDescriptor();
            // FileDescriptor has no public setter for the raw number, so its private descriptor
            // field is written reflectively to wrap the native fd.
            Field field = fileDescriptor.getClass().getDeclaredField("descriptor");
            field.setAccessible(true);
            field.setInt(fileDescriptor, fd);
            mFileInputStream = new FileInputStream(fileDescriptor);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Logger.i("创建 fileInputStream 失败");
            return false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * 关闭串口
     */
    public void close() throws IOException {
        // Resetting fd after native_close makes every later I/O call see a closed port.
        if (isOpen()) {
            native_close();
            fd = -1;
        }
    }

    private boolean isOpen() {
        if (fd < 0) {
            Log.i(TAG, "close: 串口未打开");
            return false;
        }
        return true;
    }

    public String getName() {
        return mName;
    }

    public int read(ByteBuffer buffer) throws IOException {
        // Asks for at most buffer.remaining() bytes, so a full buffer passes size 0.
        if (isOpen())
            return native_read_direct(buffer, buffer.remaining());
        return -1;
    }

    public int read(byte[] buffer, int time) throws IOException {
        if (isOpen())
            return native_read_array(buffer, time);
        return -1;
    }

    public int read(byte[] buffer) throws IOException {
        // Passes the array length as the second argument of read(byte[], int).
        return this.read(buffer, buffer.length);
    }

    public int write(ByteBuffer src, int controlLine) throws IOException {
        if (isOpen())
            return native_write_direct(src, controlLine);
        return -1;
    }

    public int write(byte[] out, int controlLine) throws IOException {
        if (isOpen())
            return native_write_array(out, controlLine);
        return -1;
    }

    public void sendBreak() {
        if (isOpen())
            native_send_break();
    }

    public void flush(int controlLine) {
        if (isOpen())
            native_flush(controlLine);
    }

    public void setReadFlag(int flag) {
        if (isOpen())
            native_readFlag(flag);
    }

    /**
     * Any exception from native_poll is swallowed and returned as -1, the same value as a closed
     * port.
     */
    public int poll(int inTime) {
        try {
            if (isOpen())
                return native_poll(inTime);
            else
                return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    // Native methods
    private native int native_open(String name, int baudrate, int flags, int readSize) throws IOException;

    private native void native_close();

    private native int native_read_direct(ByteBuffer src, int size) throws IOException;

    private native int native_read_array(byte[] src, int size) throws IOException;

    private native int native_write_direct(ByteBuffer src, int size) throws IOException;
    private native int native_write_array(byte[] dst, int size) throws IOException;

    private native void native_send_break();

    private native int native_flush(int controlLine);

    private native void native_readFlag(int flag);

    private native int native_poll(int inTime) throws Exception;

}
