package com.zenlevex.bluetooth.key.jkey;

/**
 * 扫描蓝牙Key时的回调
 */
public interface IFTScanCallback {
    /**
     * 扫描开始
     */
    void onScanStarted();

    /**
     * 发现蓝牙Key，每次扫描中每个设备只回调一次
     *
     * @param btDevice 扫描到的设备
     */
    void onScanDevice(FTBluetoothDevice btDevice);

    /**
     * 扫描停止（超时或调用 StopScan）
     */
    void onScanStopped();
}
