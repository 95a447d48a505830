package com.zenlevex.bluetooth.sdk;

/**
 * <p>
 * <p>蓝牙连接的几种状态</p>
 */
public enum BluetoothConnState {
    /**
     * 连接完成
     */
    STATE_CONNECTED,
    /**
     * 正在连接
     */
    STATE_CONNECTING,
    /**
     * 断开连接
     */
    STATE_DISCONNECTED,
    /**
     * 正在断开连接
     */
    STATE_DISCONNECTING,
}
