package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * Events name the device most recently passed to connect; onFTBtDisconnected also reports a
 * connection that failed after all retries.
 */
public interface IFTConnectEventCallback {
    /**
     * 设备连接中
     *
     * @param btDevice Current Device
     */
    void onFTBtConnecting(FTBluetoothDevice btDevice);

    /**
     * 设备已连接
     *
     * @param btDevice Current Device
     */
    void onFTBtConnected(FTBluetoothDevice btDevice);

    /**
     * 设备已断开
     *
     * @param btDevice Current Device
     * @param errCode  Error code
     */
    void onFTBtDisconnected(FTBluetoothDevice btDevice, FTBtKeyErrCode errCode);
}
