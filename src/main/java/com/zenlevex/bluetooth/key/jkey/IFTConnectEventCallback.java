package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * Events name the device most recently passed to connect; a connection that fails, after all
 * retries, times out or fails to bond is reported by onFTBtConnectFail.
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
     * 设备连接失败
     *
     * @param errCode Error code: FT_BTkey_CONNECT_FAILED, FT_BTkey_CONNECT_TIMEOUT,
     *                FT_BTkey_BOND_FAILED or FT_BTkey_FIND_DEVICE_FAILED
     */
    void onFTBtConnectFail(FTBtKeyErrCode errCode);

    /**
     * 设备已断开（主动断开或连接丢失）
     *
     * @param btDevice Current Device
     */
    void onFTBtDisconnected(FTBluetoothDevice btDevice);
}
