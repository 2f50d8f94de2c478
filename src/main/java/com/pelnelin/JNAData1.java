/*
 * Binds the native library msprintdata1 through JNA and exposes its print-data, code-printing,
 * bitmap and release functions. INSTANCE loads the library once, when the interface is first
 * initialized. Each method maps to the native export of the same name.
 */
package com.pelnelin;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface JNAData1 extends Library {

    JNAData1 INSTANCE = (JNAData1) Native.load("msprintdata1", JNAData1.class);

    /**
     * 获取打印数据
     */
    String Data1GetPrintDataA();

    /**
     * 释放
     */
    int Data1Release();

    /**
     * 打印二维码
     */
    int Data1PrintQrcode(String codeString, int moduleSize, int ecLevel, int model);

    /**
     * 打印DataMatrix
     */
    int Data1PrintDataMatrix(String codeString,int moduleSize);

    /**
     * 打印磁盘上的BMP文件
     */
    int Data1PrintDiskbmpfile(String bmpfilepath);

    /**
     * 设置NV位图
     */
    int Data1SetNvbmp(int nvbitmapnum,String bmpfilepath);
}
