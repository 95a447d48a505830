/*
 * Defines the int error codes 0 to 15 that the key SDK hands to Java callbacks and to the native
 * layer, read with getValue. mapErrorCode translates a lower-level BluetoothErrCode value: six of
 * them have their own code, and every other value becomes FT_BTkey_OTHER_ERROR.
 */
package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

/**
 * <p>
 * <p>蓝牙Key错误码，返回给调用者（Java 回调或 native 层）</p>
 */
public enum FTBtKeyErrCode {
    /**
     * 成功；FTBtKeyRecvSyncHelper 的数据分析结果依赖它为 0
     */
    FT_BTKey_SUCCESS(0),
    /**
     * 其他错误
     */
    FT_BTkey_OTHER_ERROR(1),
    /**
     * 接收数据错误
     */
    FT_BTkey_RECV_DATA_ERR(2),
    /**
     * 参数错误
     */
    FT_BTkey_PARA_ERR(3),
    /**
     * 设备未连接
     */
    FT_BTkey_NOT_CONNECTED(4),
    /**
     * 设备已连接
     */
    FT_BTKey_ALREADY_CONNECTED(5),
    /**
     * 未发现设备
     */
    FT_BTkey_FIND_DEVICE_FAILED(6),
    /**
     * 连接失败
     */
    FT_BTkey_CONNECT_FAILED(7),
    /**
     * 连接超时
     */
    FT_BTkey_CONNECT_TIMEOUT(8),
    /**
     * 连接断开
     */
    FT_BTkey_CONNECTION_BROKEN(9),
    /**
     * 配对失败
     */
    FT_BTkey_BOND_FAILED(10),
    /**
     * 未匹配到服务UUID
     */
    FT_BTkey_MATCH_UUID_FAIL(11),
    /**
     * 接收缓冲区太小
     */
    FT_BTKey_RECV_BUF_SMALL(12),
    /**
     * 接收数据超时
     */
    FT_BTkey_RECV_DATA_TIMEOUT(13),
    /**
     * 并发异常
     */
    FT_BTkey_CONCURRENT_EXCEPTION(14),
    /**
     * 位置权限未授予
     */
    FT_BTkey_LOCATION_UNAUTHORIZE(15);

    /**
     * Set once by the constructor. This value, not ordinal(), is what callers pass on. Reordering
     * the constants therefore leaves the wire values alone as long as getValue is used.
     */
    private int value = 0;

    FTBtKeyErrCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * 将 BluetoothErrCode 的值转换为对应的错误码，无对应时为 FT_BTkey_OTHER_ERROR
     *
     * @param btErrCode BluetoothErrCode.getValue()
     * @return 错误码
     */
    public static FTBtKeyErrCode mapErrorCode(int btErrCode) {
        // The branches are checked in order and fall through to OTHER_ERROR. For example,
        // FT_BT_NOT_ENABLED or an arbitrary 12345 has no branch, so either maps to
        // FT_BTkey_OTHER_ERROR.
        if (btErrCode == BluetoothErrCode.FT_SUCCESS.getValue()) {
            return FT_BTKey_SUCCESS;
        } else if (btErrCode == BluetoothErrCode.FT_INVALID_PARAMETER.getValue()) {
            return FT_BTkey_PARA_ERR;
        } else if (btErrCode == BluetoothErrCode.FT_BT_NOT_CONNECTED.getValue()) {
            return FT_BTkey_NOT_CONNECTED;
        } else if (btErrCode == BluetoothErrCode.FT_FIND_DEVICE_FAILED.getValue()) {
            return FT_BTkey_FIND_DEVICE_FAILED;
        } else if (btErrCode == BluetoothErrCode.FT_BOND_FAIL.getValue()) {
            return FT_BTkey_BOND_FAILED;
        } else if (btErrCode == BluetoothErrCode.FT_LOCATION_UNAUTHORIZED.getValue()) {
            return FT_BTkey_LOCATION_UNAUTHORIZE;
        }
        return FT_BTkey_OTHER_ERROR;
    }
}
