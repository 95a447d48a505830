/*
 * Lists the two device kinds, each carrying a fixed integer that getValue returns to callers.
 */
package com.zenlevex.bluetooth.sdk;

/**
 * <p>
 * <p>蓝牙设备类型</p>
 */
public enum BluetoothDeviceType {
    /**
     * 经典蓝牙
     */
    BLUETOOTH_CLASSIC(3),
    /**
     * BLE 蓝牙
     */
    BLUETOOTH_LE(4),
    ;
    private int value = 0;

    BluetoothDeviceType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
