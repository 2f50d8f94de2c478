/*
 * Turns an integer status or error code from the printing layer into a Chinese message for
 * display. Non-negative codes report success and sensor states, and negative codes report
 * failures. Each sign has its own fallback text, so an unmatched value still yields a message,
 * never null.
 */
package com.briletro.print.utils;

public class TSCStatusDescribe {
    /**
     * For example, 7 gives the message that the paper roll is used up, and -3 gives the send
     * failure message.
     */
    public static String getStatusDescribe(int checkHead) {
        String status;

        // Splitting by sign lets an unknown positive code get the abnormal status text, while an
        // unknown negative code gets the unknown error text.
        if (checkHead >= 0) {
            switch (checkHead) {
                case 0:
                    status = "打印机连接成功";
                    break;
                case 1:
                    status = "数据发送成功";
                    break;
                case 2:
                    status = "获取指令集：ESC";
                    break;
                case 3:
                    status = "获取指令集：TSC";
                    break;
                // Codes 4 to 11 come in sensor pairs: each even code is the normal state and the
                // following odd code is the fault, some with the error light pattern in brackets.
                case 4:
                    status = "防取传感器：正常可打印";
                    break;
                case 5:
                    status = "防取传感器：有纸无取走(继续发送打印时错误灯频繁闪烁)";
                    break;
                case 6:
                    status = "纸缝传感器：正常可打印";
                    break;
                case 7:
                    status = "纸缝传感器：纸卷已用完(错误灯连续闪烁三下)";
                    break;
                case 8:
                    status = "抬杆传感器：合上";
                    break;
                case 9:
                    status = "抬杆传感器：打开(错误灯连续闪烁六下)";
                    break;
                case 10:
                    status = "缺纸传感器：有纸";
                    break;
                case 11:
                    status = "缺纸传感器：无纸(错误灯常亮)";
                    break;
                default:
                    status = "状态码异常";
                    break;
            }
        } else {
            switch (checkHead) {
                // Negative codes from -1 to -6 cover connection, device lookup, send, read, reply
                // format and parameter failures.
                case -1:
                    status = "打印机连接失败";
                    break;
                case -2:
                    status = "未找到打印机设备";
                    break;
                case -3:
                    status = "数据发送失败";
                    break;
                case -4:
                    status = "数据读取失败";
                    break;
                case -5:
                    status = "读取返回值格式异常";
                    break;
                case -6:
                    status = "参数格式异常";
                    break;
                default:
                    status = "未知错误码";
                    break;
            }

        }
        return status;
    }
}
