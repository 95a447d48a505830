package com.zenlevex.bluetooth.sdk.device;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;

/**
 * <p>
 * <p>蓝牙设备连接（断开）回调</p>
 */
public interface IBluetoothConnCallback {

    /**
     * 蓝牙设备连接（断开）回调
     *
     * @param device 设备实例（BLE或者BT）
     * @param state  连接状态
     * @param reason 断开原因
     */
    void onBtConnectionStateChanged(BaseBluetoothDevice device, BluetoothConnState state,
                                    BluetoothDisConnReason reason);
}
