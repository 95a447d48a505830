package com.zenlevex.bluetooth.sdk.scan;

import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;

/**
 * <p>description：蓝牙扫描时的回调接口。
 */
public interface IBluetoothScanCallback {

    /**
     * 蓝牙扫描开始时的回调。
     */
    void onScanStarted();

    /**
     * 发现蓝牙设备。
     *
     * @param device 设备实例。
     */
    void onScanDevice(BaseBluetoothDevice device);

    /**
     * 蓝牙扫描停止时的回调。
     */
    void onScanStopped();
}
