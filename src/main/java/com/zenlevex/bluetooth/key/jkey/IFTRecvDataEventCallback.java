package com.zenlevex.bluetooth.key.jkey;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;

/**
 * 异步收发数据的失败回调
 */
public interface IFTRecvDataEventCallback {
    /**
     * 接收数据失败
     *
     * @param btDevice 发送数据的设备
     * @param errCode  错误码，如 FT_BTkey_RECV_DATA_TIMEOUT
     */
    void onRecvFail(FTBluetoothDevice btDevice, FTBtKeyErrCode errCode);
}
