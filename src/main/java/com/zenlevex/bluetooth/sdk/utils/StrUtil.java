/*
 * Formats byte arrays as uppercase hex text for logs and printed output.
 */
package com.zenlevex.bluetooth.sdk.utils;

/**
 * <p>
 * <p>字符串工具</p>
 */
public class StrUtil {

    /**
     * 字节数组转十六进制字符串，如 {0x50, 0x03} 转为 "5003"；null 转为 ""
     */
    public static String byteArr2HexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The mask keeps negative bytes unsigned, so 0x90 prints as 90. %02X pads, so 0x03
            // prints as 03.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }
}
