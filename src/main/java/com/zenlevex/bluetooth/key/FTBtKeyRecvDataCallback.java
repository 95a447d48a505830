/*
 * Passes asynchronous receive events to the native layer through native_onRecvData, ignoring the
 * device argument. A broken link is sent as FT_BTkey_NOT_CONNECTED (4) with null data and length
 * 0. Received data is sent as FT_BTKey_SUCCESS (0) with the bytes.
 */
package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.key.ckey.FTBtKeyNativeApi;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;

/**
 * <p>
 * <p>异步收发的接收回调：把收到的数据和连接断开交给 native 层</p>
 */
public class FTBtKeyRecvDataCallback implements IBluetoothRecvCallback {

    @Override
    public void onConnectionBroken(BaseBluetoothDevice device) {
        // A dropped link is reported through the receive method as an error code, not through a
        // separate native call.
        FTBtKeyNativeApi.native_onRecvData(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue(), null, 0);
    }

    @Override
    public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int err) {
        // The third argument is passed in the slot that carries 0 for a broken link. In
        // FTBtKeyRecvSyncHelper's test, callers put the byte count there.
        FTBtKeyNativeApi.native_onRecvData(FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue(), data, err);
    }
}
