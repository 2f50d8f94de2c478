/*
 * Calls BluetoothDevice operations by name through reflection and turns each into a boolean
 * result. Every helper looks up a no-argument method, except setPin, which passes the PIN as
 * bytes, then invokes it on the given device and casts the returned value to Boolean. When lookup
 * or invocation fails, the exception is printed and false is returned, so callers cannot tell a
 * failure from a genuine false result. The helpers share no state.
 */
package com.briletro.print.utils;

import android.bluetooth.BluetoothDevice;

import com.briletro.print.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothUtils {
    /**
     * 与设备配对
     */
    public static boolean createBond(BluetoothDevice btDevice) {
        // getMethod only finds public methods, including inherited ones.
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        boolean result = false;
        try {
            Method createBondMethod;
            createBondMethod = btClass.getMethod("createBond");
            // The result is unboxed from Boolean, so a null return would throw
            // NullPointerException, and that exception is not among those caught.
            result = (Boolean) createBondMethod.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        // Stays false when any of the three reflective exceptions occurred.
        return result;
    }


    /**
     * 检测设备是否连接
     */
    public static boolean isConnected(BluetoothDevice btDevice) {
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        boolean result = false;
        try {
            Method connectMethod;
            connectMethod = btClass.getMethod("isConnected");
            // The returned value is true only if the device reports an active connection.
            result = (Boolean) connectMethod.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

        return result;
    }

    /**
     * 与设备解除配对
     */
    public static boolean removeBond(BluetoothDevice btDevice) {
        Class<? extends BluetoothDevice> btClass = btDevice.getClass();
        boolean result = false;
        try {
            Method removeBondMethod;
            removeBondMethod = btClass.getMethod("removeBond");
            // Unpairing goes through the same lookup, invoke and cast path as createBond.
            result = (Boolean) removeBondMethod.invoke(btDevice);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return result;
    }

    /**
     * 设置配对的pin
     */
    public static boolean setPin(BluetoothDevice btDevice, String pin) {
        boolean result = false;
        try {
            Class<? extends BluetoothDevice> btClass = btDevice.getClass();
            // getDeclaredMethod searches only the device's runtime class itself, unlike the
            // getMethod calls elsewhere, which also see inherited public methods.
            Method setPinMethod = btClass.getDeclaredMethod("setPin", byte[].class);
            // The PIN text is converted with the platform default charset before being passed as a
            // byte array.
            result = (Boolean) setPinMethod.invoke(btDevice, new Object[]{pin.getBytes()});
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // This catch takes every other exception, unboxing failures included, and only prints
            // it without calling Logger.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 取消一个配对
     */
    public static boolean cancelPairingUserInput(BluetoothDevice device) throws Exception {
        // Because of the throws clause, callers must handle Exception, even though reflection
        // failures are caught here and give false.
        Class<? extends BluetoothDevice> btClass = device.getClass();
        boolean result = false;
        try {
            Method cancelMethod = btClass.getMethod("cancelPairingUserInput");
            result = (Boolean) cancelMethod.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return result;
    }

    /**
     * 强制取消当前配对过程
     */
    public static boolean cancelBondProcess(BluetoothDevice device) {
        Class<? extends BluetoothDevice> btClass = device.getClass();
        boolean result = false;
        try {
            Method cancelMethod = btClass.getMethod("cancelBondProcess");
            // Returns false, as the other helpers do, when no bonding process could be cancelled
            // through reflection.
            result = (Boolean) cancelMethod.invoke(device);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
        return result;
    }

}
