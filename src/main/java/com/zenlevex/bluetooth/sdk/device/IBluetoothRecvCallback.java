package com.zenlevex.bluetooth.sdk.device;

/**
 * Supplied to communicate; stopRecvData is meant to end these callbacks.
 */
public interface IBluetoothRecvCallback {

    /**
     * 连接断开回调
     * @param device
     */
    void onConnectionBroken(BaseBluetoothDevice device);

    /**
     * 接收可用的数据
     * @param device
     * @param data
     * @param err
     */
    void onDataAvailable(BaseBluetoothDevice device, byte[] data, int err);
}
