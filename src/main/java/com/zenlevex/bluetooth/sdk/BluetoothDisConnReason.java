package com.zenlevex.bluetooth.sdk;

/**
 * <p>
 * <p>蓝牙断开连接的原因（目前分为三种）</p>
 */
public enum BluetoothDisConnReason {
    /**
     * 用户主动断开连接
     */
    CONNECT_CANCEL,
    /**
     * 连接失败
     */
    CONNECT_FAIL,
    /**
     * 主动断开连接，不是因用户主动断开连接导致的
     */
    DISCONNECT
}
