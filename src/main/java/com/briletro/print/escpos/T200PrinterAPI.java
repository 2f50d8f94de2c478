/*
 * Builds framed commands for a print head chosen by address, sends them through the shared
 * PrinterAPI instance and, for queries, reads back a reply with retries. Every command passes
 * through createCmd, which wraps the payload with a header, the address, a length byte, a checksum
 * and a terminator. issueTicket runs a small state machine: it reads the stage the head reports in
 * reply bytes 6 to 9, then hands control among issueTicket_32, issueTicket_33 and issueTicket_34,
 * which call one another recursively. The shared counter iIssueSteps, reset by issueTicket, caps
 * how many of those steps one ticket may take. CheckStatus turns error bits of a reply into codes
 * -11 to -18.
 */
package com.briletro.print.escpos;

import android.content.Context;
import android.os.SystemClock;

import com.briletro.print.io.InterfaceAPI;
import com.briletro.print.log.Utils;

import java.util.Arrays;

/**
 * T200特有的打印头命令控制类
 */

public class T200PrinterAPI {
    /**
     * Set in the constructor from PrinterAPI.getInstance(); every send, read, connect and clear
     * below goes through it.
     */
    private static volatile PrinterAPI mPrinterAPI;
    private static volatile T200PrinterAPI mT200PrinterAPI;
    private volatile Context mContext;
    //出票流程已走的步数: issueTicket 清零; 打印头一直报告进行中的步骤时, 超过上限按超时 -99 返回
    private int iIssueSteps;
    /**
     * issueTicket_33 and issueTicket_34 each raise iIssueSteps before sending, so the 101st such
     * call in one ticket returns -99 instead of looping or recursing further.
     */
    private static final int MAX_ISSUE_STEPS = 100;

    private T200PrinterAPI(Context context){
        mPrinterAPI = PrinterAPI.getInstance();
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field; only the context passed on the first
     * successful call is kept, later ones are ignored.
     */
    public static T200PrinterAPI getInstance(Context context){
        if (mT200PrinterAPI == null){
            synchronized (T200PrinterAPI.class){
                if (mT200PrinterAPI == null){
                    mT200PrinterAPI = new T200PrinterAPI(context);
                }
            }
        }
        return mT200PrinterAPI;
    }

    public synchronized int connect(InterfaceAPI interfaceAPI){
       return mPrinterAPI.connect(interfaceAPI);
    }

    public synchronized int disconnect(){
        return mPrinterAPI.disconnect();
    }

    public synchronized Boolean isConnect(){
        return mPrinterAPI.isConnect();
    }

    /**
     * 发送字节数据
     */
    public int writePrintByte(byte[] szMsg){
        // Maps a sendOrder result of 0 to 1 and anything else to -3, so callers treat any negative
        // value as an error.
        return mPrinterAPI.sendOrder(szMsg) == 0 ? 1 : -3;
    }

    /**
     * 发送字节数据并读取返回数据
     */
    public int writeToReadPrintByte(byte[] szMsg, byte[] szReadMsg){
        // Returns -3 if the send fails, -4 if none of three reads returns a positive count,
        // otherwise the byte count of the first successful read.
        int iRst = -1;

        int iRtn = mPrinterAPI.sendOrder(szMsg);
        if (iRtn != 0){
            return -3;
        }

        // Gives the head 200 ms to answer before the first read; each read then waits up to 1000
        // (passed as the read timeout).
        SystemClock.sleep(200L);
        for (int i=1; i <= 3; i++){
            iRtn = mPrinterAPI.readIO(szReadMsg, 0, szReadMsg.length, 1000);
            if (iRtn > 0){
                iRst = iRtn;
                break;
            }
            // Backs off 100, 200 and then 300 ms after the first, second and third empty reads.
            SystemClock.sleep(i * 100);
        }
        return iRst < 0 ? -4 : iRst;
    }

    /**
     * 重启打印机
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     */
    public int restartPrinter(byte iAdress){
        int iRrt = -1;
        byte[] sCmd1A = new byte[]{};

        byte[] sData = createCmd(sCmd1A,iAdress );
        iRrt = writePrintByte(sData);
        return iRrt;
    }

    /**
     * 初始化打印机
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return <0错误
     */
    public int initPrinter(byte iAdress){
        int iRrt = -1;
        byte[] sCmd1A = new byte[]{};

        byte[] sData = createCmd(sCmd1A,iAdress );
        iRrt = writePrintByte(sData);
        return iRrt;
    }

    /**
     * 设置打印机地址
     * @param iAdress 原始打印机地址
     * @return 空字符串
     */
    public String setAddress(byte iAdress){
        String sRtn = "";
        return sRtn;
    }

    /**
     * 设置出票类型
     * @param iType 出票类型
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 当前出票类型
     */
    public int setTicketType(byte iType, byte iAdress){
        int iRrt = -1;
        byte[] sCmd1C = new byte[]{0x1b,0x3c, iType};
        byte[] sData = createCmd(sCmd1C,iAdress );
        byte[] sReadByte = new byte[2];
        iRrt = writeToReadPrintByte(sData, sReadByte);
        if (iRrt >= 0){
            // The two reply bytes are read low byte first, e.g. {0x03, 0x01} gives 1*256 + 3 =
            // 259; a one-byte read leaves the high byte 0.
            iRrt = (sReadByte[1] & 0xFF) * 256 + (sReadByte[0] & 0xFF);
        }
        return iRrt;
    }

    /**
     * 得到出票类型
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 当前出票类型.
     */
    public int getTicketType(byte iAdress){
        int iRrt = -1;
        byte[] sCmd1C = new byte[]{};
        byte[] sData = createCmd(sCmd1C,iAdress );
        byte[] sReadByte = new byte[1];
        iRrt = writeToReadPrintByte(sData, sReadByte);
        if (iRrt >= 0){
            // The byte is sign-extended, so replies from 0x80 upward come back as negative
            // numbers.
            iRrt = sReadByte[0];
        }
        return iRrt;
    }

    /**
     * 落叶动作
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return <0错误
     */
    public int dropLeafBeating(byte iAdress){
        byte[] sCmd11 = new byte[]{};
        byte[] sData = createCmd(sCmd11,iAdress );
        int iRrt = writePrintByte(sData);
        return iRrt;
    }

    /**
     * 打印标签
     * @param iCutType
     * 切纸类型
     * @param iAddress
     * 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 返回值、发送数据与读取数据的文本
     */
    public String printLabel(byte iCutType, byte iAddress){
        int iRrt = -1;
        // Returns three lines: the result code, the sent frame in hex, and the 11-byte reply
        // buffer in hex, with zeros wherever nothing was read.
        byte[] sCmd32 = new byte[]{0x1d,0x56,0x42,iCutType};
        byte[] sData = createCmd(sCmd32,iAddress );
        byte[] pszOut32 = new byte[11];
        iRrt = writeToReadPrintByte(sData,pszOut32);
        StringBuffer sBuf = new StringBuffer();
        sBuf.append("").append(iRrt).append("\n");
        sBuf.append("send: ").append(Utils.bytesToHexString(sData)).append("\n");
        sBuf.append("read: ").append(Utils.bytesToHexString(pszOut32));
        return sBuf.toString();
    }

    /**
     * 向打印头发送出票命令
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return <0错误 =0成功
     */
    public int issueTicket(byte iAdress){
        int iRrt = -1;
        byte[] sCmd30 = new byte[]{};
        byte[] sCmd31 = new byte[]{};
        byte[] pszOut32 = new byte[11];

        byte[] sData = createCmd(sCmd30,iAdress );
        byte[] sData31 = createCmd(sCmd31,iAdress );
        // Reset here so the step cap counts per ticket, not across tickets.
        iIssueSteps = 0;

        iRrt = writeToReadPrintByte(sData, pszOut32);
        if (iRrt < 0){
            return iRrt;
        }else{
            // Any error bit in the first reply ends the ticket with that code before the stage
            // bytes are looked at.
            iRrt = CheckStatus(pszOut32);
            //出票类型
            byte bIssueType = (byte) (pszOut32[2] & 0x0f);

            if (iRrt != 0){
                return iRrt;
            }else if (pszOut32[6] == 0x55 && pszOut32[7] == 0x04 && pszOut32[8] == 0x35){
                switch (pszOut32[9]){
                    case 0x32:
                        return issueTicket_32(iAdress,bIssueType);
                    case 0x33:
                        return issueTicket_33(iAdress,bIssueType);
                    case 0x34:
                        return issueTicket_34(iAdress,bIssueType);
                }
            }

            // Zeroed so bytes left from the first reply cannot match the stage test after a short
            // second read.
            Arrays.fill(pszOut32,(byte)0x00);
            SystemClock.sleep(100L);
            iRrt = writeToReadPrintByte(sData31, pszOut32);
            if (iRrt < 0){
                return iRrt;
            }else{
                if (pszOut32[6] == 0x55 && pszOut32[7] == 0x04 && pszOut32[8] == 0x35){
                    switch (pszOut32[9]){
                        case 0x32:
                            return issueTicket_32(iAdress,bIssueType);
                        case 0x33:
                            return issueTicket_33(iAdress,bIssueType);
                        case 0x34:
                            return issueTicket_34(iAdress,bIssueType);
                    }
                }
            }

            //未匹配到状态时从出票流程开始
            return issueTicket_32(iAdress,bIssueType);
        }
    }

    //实纹出票流程指令
    private int issueTicket_32(byte iAdress, byte iType){
        SystemClock.sleep(100L);
        int iRrt = -1;
        byte[] sCmd32 = new byte[]{0x1d,0x56,0x42,iType};
        byte[] sData = createCmd(sCmd32,iAdress );
        // Only 7 bytes are read here, and the test looks at bytes 1 to 3 rather than 6 to 9 as the
        // other steps do.
        byte[] pszOut32 = new byte[7];
        Arrays.fill(pszOut32,(byte)0x00);
        iRrt = writeToReadPrintByte(sData,pszOut32);
        if (iRrt < 0){
            return iRrt;
        }

        // A 0x55 0x05 0x32 reply ends the ticket with -19; any other reply moves on to
        // issueTicket_33. This step does not count toward the cap, but the issueTicket_33 it calls
        // does.
        if (pszOut32[1] == 0x55 && pszOut32[2] == 0x05 && pszOut32[3] == 0x32){
            return -19;
        }else{
            return issueTicket_33(iAdress,iType);
        }
    }
    //2D出票流程指令
    private int issueTicket_33(byte iAdress, byte iType){
        SystemClock.sleep(100L);
        if (++iIssueSteps > MAX_ISSUE_STEPS){
            return -99;
        }
        int iRrt = -1;
        byte[] sCmd33 = new byte[]{};
        byte[] sData = createCmd(sCmd33,iAdress );
        byte[] pszOut32 = new byte[11];
        Arrays.fill(pszOut32,(byte)0x00);
        iRrt = writeToReadPrintByte(sData,pszOut32);
        if (iRrt < 0){
            return iRrt;
        }

        if (pszOut32[6] == 0x55 && pszOut32[7] == 0x04 && pszOut32[8] == 0x35){
            switch (pszOut32[9]){
                case 0x32:
                    return issueTicket_32(iAdress,iType);
                case 0x33:
                    return issueTicket_33(iAdress,iType);
                case 0x34:
                    return issueTicket_34(iAdress,iType);
            }
        }

        // A reply without a recognised stage moves on to the status step.
        return issueTicket_34(iAdress,iType);
    }

    //发状态指令且获取结果
    private int issueTicket_34(byte iAdress, byte iType){
        SystemClock.sleep(100L);
        if (++iIssueSteps > MAX_ISSUE_STEPS){
            return -99;
        }
        // iWaitTimes is the pause in ms between status polls while the head reports 0x33.
        int iRrt = -1, iWaitTimes = 100;
        byte[] sCmd34 = new byte[]{};
        byte[] sData = createCmd(sCmd34,iAdress );
        byte[] pszOut32 = new byte[11];
        Arrays.fill(pszOut32,(byte)0x00);
        iRrt = writeToReadPrintByte(sData,pszOut32);
        if (iRrt < 0){
            return iRrt;
        }

        // Byte 8 carries the stage: 0x33 in progress, 0x34 finished with a result in byte 9, 0x35
        // a step to resume.
        if (pszOut32[6] == 0x55 && pszOut32[7] == 0x04){
            if (pszOut32[8] == 0x33){
                // Polls for up to 10 s of wall-clock time, or until the thread is interrupted. A
                // failed read skips the pause, so the loop keeps retrying at the pace of
                // writeToReadPrintByte's own waits; if byte 8 is still 0x33 at the end, -99 is
                // returned.
                long lBegin = System.currentTimeMillis(); //获取开始时间
                //延时并发送状态命令 直到状态改变或超时
                while ((System.currentTimeMillis() - lBegin) < 1000 * 10 && !Thread.currentThread().isInterrupted()){
                    iRrt = writeToReadPrintByte(sData, pszOut32);
                    if (iRrt > 0){
                        if (pszOut32[8] != 0x33){
                            break;
                        }else{
                            uSleep(iWaitTimes);
                        }
                    }
                }
                if (pszOut32[8] == 0x33){
                    return -99;
                }
            }
            if (pszOut32[8] == 0x34){
                // 0x20 is the only result that yields success (0).
                if (pszOut32[9] == 0x20){
                    return 0;
                }else if (pszOut32[9] == 0x51){
                    // With 0x51 the status bits decide the code; if none is set the ticket is
                    // still reported as failed with -99.
                    iRrt = CheckStatus(pszOut32);
                    return iRrt == 0 ? -99 : iRrt;
                }
            }
            // The 0x34 and 0x33 cases that do not return above cannot match here and reach the -99
            // below.
            if (pszOut32[8] == 0x35){
                switch (pszOut32[9]){
                    case 0x32:
                        return issueTicket_32(iAdress,iType);
                    case 0x33:
                        return issueTicket_33(iAdress,iType);
                    case 0x34:
                        return issueTicket_34(iAdress,iType);
                }
            }
        }
        //应答头或状态码不认识时, 出票未被确认
        return -99;
    }

    /**
     * 后退
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @param iMove 后退大小(按一个字节发送)
     * @return <0错误
     */
    public int retreat(byte iAdress,int iMove){
        // Only the low 8 bits of iMove are sent, e.g. 300 goes out as 0x2C (44).
        byte[] sCmd1a = new byte[]{0x1b,0x4b,(byte)iMove};
        byte[] sData = createCmd(sCmd1a,iAdress );
        int iRrt = writePrintByte(sData);
        return iRrt;
    }

    /**
     * 获取打印机序列号
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 打印机序列号
     */
    public String getPrinterSerial(byte iAdress){
        byte[] sCmd0D = new byte[]{};
        byte[] sData = createCmd(sCmd0D,iAdress );
        byte[] pszOut0d = new byte[11];
        int iRet = -1;
        iRet = writeToReadPrintByte(sData,pszOut0d);
        if (iRet < 0) {
            return "ERROR!!";
        } else {
            // All 11 buffer bytes are decoded with the platform default charset, so a short reply
            // leaves trailing NUL characters in the string.
            return new String(pszOut0d);
        }
    }

    /**
     * 获取打印机类型号
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 打印机类型号
     */
    public String getPrinterType(byte iAdress){
        byte[] sCmd0E = new byte[]{};
        byte[] sData = createCmd(sCmd0E,iAdress );
        byte[] pszOut0e = new byte[11];
        int iRet = -1;
        iRet = writeToReadPrintByte(sData,pszOut0e);
        if (iRet < 0) {
            return "ERROR!!";
        } else {
            return new String(pszOut0e);
        }
    }

    /**
     * 获取打印机版本号
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return 打印机版本号
     */
    public String getPrinterVersion(byte iAdress){
        byte[] sCmd10 = new byte[]{};
        byte[] sData = createCmd(sCmd10, iAdress);
        byte[] pszOut10 = new byte[11];
        int iRet = -1;
        iRet = writeToReadPrintByte(sData,pszOut10);
        if (iRet < 0) {
            return "ERROR!!";
        } else {
            return new String(pszOut10);
        }
    }

    /**
     * 查询状态
     * @param iAdress 打印头号,范围:0x01 - AF  AF:广播指令地址
     * @return TicketState
     * -11 zh_printer_state_code_P1
     * -12 zh_printer_state_code_P2
     * -13 zh_printer_state_code_P3
     * -14 zh_printer_state_code_P4
     * -15 zh_printer_state_code_P5
     * -16 zh_printer_state_code_C1
     * -17 zh_printer_state_code_C2
     * -18 zh_printer_state_code_C3
     *
     * =0 zh_printer_state_code_0
     */
    public int queryStatus(byte iAdress){
        // Returns -3 or -4 on an I/O failure, otherwise the CheckStatus code of the reply, 0 when
        // no error bit is set.
        int iRet = -1;
        byte[] sCode8 = new byte[]{};
        byte[] sData = createCmd(sCode8,iAdress );
        byte[] pszOut8 = new byte[11];
        iRet = writeToReadPrintByte(sData, pszOut8);
        if (iRet < 0){
            return iRet;
        }else{
            return CheckStatus(pszOut8);
        }
    }


    /**
     * 清空
     */
    public void clear(){
        mPrinterAPI.clear();
    }

    /**
     * 创建指令
     * @param sCmd 指令数据
     * @param iAdress 打印头号
     * @return
     * [指令头,打印头号,连接标识(0xff),0x20,数据区长度,指令,校验和,结束符]
     */
    private byte[] createCmd(byte[] sCmd,byte iAdress){
        // Frame size is payload + 7. The length byte is a cast, so a payload over 255 bytes would
        // wrap.
        byte[] sRet = new byte[sCmd.length + 7];
        int iLoop = 0;
        sRet[iLoop++] = '!';
        sRet[iLoop++] = iAdress;	//地址
        sRet[iLoop++] = (byte) 0xFF; //实体连接方式
        sRet[iLoop++] = ' ';
        sRet[iLoop++] = (byte)sCmd.length;
        for (byte b:sCmd) {
            sRet[iLoop++] = b;
        }

        // Called while the checksum and terminator slots are still zero, and getCheckSum skips the
        // last two slots anyway. Example: payload {0x1b,0x4b,0x05} at address 0x01 sums
        // 0x21+0x01+0xFF+0x20+0x03+0x1b+0x4b+0x05 = 431, giving checksum 0xAF.
        sRet[iLoop++] = getCheckSum(sRet);
        sRet[iLoop++] = '\u0016';			//结束符

        return sRet;
    }

    /**
     * Adds every byte except the last two as unsigned values and keeps the sum modulo 256.
     */
    private byte getCheckSum(byte[] buf){
        int iRst = 0x00;

        for (int iLoop = 0; iLoop < buf.length - 2; iLoop++){
            iRst += buf[iLoop] & 0xFF;
        }

        return (byte)(iRst & 0xFF);
    }

    //检测状态
    private int CheckStatus(byte[] szMsg){
        if ((szMsg[1] & 0x01) == 0x01){
            return -11;// zh_printer_state_code_P1
        }else if ((szMsg[1] & 0x10) == 0x10){
            return -12;// zh_printer_state_code_P2
        }else if((szMsg[1] & 0x20) == 0x20){
            return -13;// zh_printer_state_code_P3
        }else if((szMsg[1] & 0x40) == 0x40){
            return -14;// zh_printer_state_code_P4
        }else if((szMsg[1] & 0x80) == 0x80){
            return -15;// zh_printer_state_code_P5
        }else if((szMsg[2] & 0x20) == 0x20){
            return -16;// zh_printer_state_code_C1
        }else if((szMsg[2] & 0x40) == 0x40){
            return -17;// zh_printer_state_code_C2
        }else if((szMsg[2] & 0x80) == 0x80){
            return -18;// zh_printer_state_code_C3
        }
        return 0;
    }

    public static void uSleep(int iTimeMillis){
        try {
            // Sleeps in 100 ms slices and then the remainder, e.g. 250 gives two 100 ms sleeps and
            // one 50 ms sleep.
            int iMainTimes = iTimeMillis / 100, iSubTimes = iTimeMillis % 100, iLoop = 0;
            while (iLoop++ < iMainTimes){
                Thread.sleep(100);
            }
            Thread.sleep(iSubTimes);
        }catch (InterruptedException e){
            e.printStackTrace();
            // Restores the interrupt flag, so the polling loop in issueTicket_34 sees
            // isInterrupted() and stops early.
            Thread.currentThread().interrupt();
        }
    }
}
