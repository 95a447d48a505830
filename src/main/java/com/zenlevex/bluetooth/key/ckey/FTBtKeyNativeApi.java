package com.zenlevex.bluetooth.key.ckey;

/**
 * Static native entry points that the Java side calls to report scan progress, link loss and
 * received data.
 */
public class FTBtKeyNativeApi {

    /***********************蓝牙扫描状态信息***********************/
    public static final int SCAN_STOP= -1;
    public static final int SCAN_START = 0;
    public static final int SCAN_ING = 1;

    /**
     * 功能描述：</br>
     * 扫描回调</br>
     * @param scanState-扫描状态 </br>
     *                0表示开始 </br>
     *                1表示扫描到设备 </br>
     *                -1表示扫描结束 </br>
     * @param deviceName-蓝牙设备名称 </br>
     * @param deviceAddress-蓝牙设备地址 </br>
     */
    public static native void native_scanCallback(int scanState, String deviceName, String deviceAddress);

    /**
     * 功能描述：</br>
     * onConnectionBroken</br>
     * @param conHandler-句柄 </br>
     * @param deviceName-蓝牙设备名称 </br>
     * @param deviceAddress-设备地址 </br>
     */
    public static native void native_onConnectionBroken(int conHandler, String deviceName, String deviceAddress);

    /**
     * 功能描述：</br>
     * onRecvData</br>
     * @param recvState-数据状态 </br>
     * @param recvData-接收的数据缓冲区 </br>
     * @param recvDataLen-接收的数据长度 </br>
     */
    public static native void native_onRecvData(int recvState, byte[] recvData, int recvDataLen);


}
