/*
 * Declares three static methods implemented in native code, plus three int status constants named
 * for receive results.
 */
package com.zenlevex.bluetooth.key.jkey;

/**
 * Native API
 */
public class FTBtJKeyNativeApi {
    public static final int JNI_RECV_DATA_SUCCESS = 0;
    public static final int JNI_RECV_DATA_INCOMPLETE = 1;
    public static final int JNI_RECV_DATA_ERR = 2;

    public static native int native_recvData(byte[] recvData, int len);

    public static native int native_dataAnalyzer(byte[] result, int result_len);

    public static native int native_connectChange(int state);
}
