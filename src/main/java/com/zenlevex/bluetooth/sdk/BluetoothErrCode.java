/*
 * Enumerates the SDK's result codes, each pairing a fixed integer, read through getValue, with a
 * toString override that returns a Chinese message for display. FT_SUCCESS alone holds zero; the
 * rest are nonzero and distinct, so callers can compare either the constant or its integer.
 */
package com.zenlevex.bluetooth.sdk;

/**
 * <p>
 * <p>蓝牙错误码</p>
 */
public enum BluetoothErrCode {
    /**
     * 成功
     */
    FT_SUCCESS(0) {
        // Each constant overrides toString in its own body, so name() still gives the identifier
        // while string concatenation and logging show the message.
        @Override
        public String toString() {
            return "成功";
        }
    },
    /**
     * 设备不支持蓝牙
     */
    FT_BT_NOT_SUPPORT(0x60061001) {
        @Override
        public String toString() {
            return "不支持蓝牙";
        }
    },
    /**
     * 设备不支持 Bluetooth Low Energy(BLE)
     */
    FT_BLE_NOT_SUPPORT(0x60061002) {
        @Override
        public String toString() {
            return "不支持BLE";
        }
    },
    /**
     * 蓝牙没有开启
     */
    FT_BT_NOT_ENABLED(0x60061003) {
        @Override
        public String toString() {
            return "未开启蓝牙";
        }
    },
    /**
     * 蓝牙没有连接
     */
    FT_BT_NOT_CONNECTED(0x60061004) {
        @Override
        public String toString() {
            return "未连接";
        }
    },
    /**
     * 蓝牙没有发现设备
     */
    FT_FIND_DEVICE_FAILED(0x60061005) {
        @Override
        public String toString() {
            return "未发现设备";
        }
    },
    /**
     * 错误的参数
     */
    FT_INVALID_PARAMETER(0x60061006) {
        @Override
        public String toString() {
            return "参数错误";
        }
    },
    /**
     * 配对失败
     */
    FT_BOND_FAIL(0x60061007) {
        @Override
        public String toString() {
            return "配对失败";
        }
    },
    /**
     * 打开Notify失败
     */
    FT_OPEN_NOTIFY_FAIL(0x60061008) {
        @Override
        public String toString() {
            return "打开监听失败";
        }
    },
    /**
     * 发送数据失败
     */
    FT_SEND_DATA_FAIL(0x60061009) {
        @Override
        public String toString() {
            return "数据发送失败";
        }
    },
    /**
     * 开启蓝牙失败
     */
    FT_ENABLE_BT_FAIL(0x60061010) {
        @Override
        public String toString() {
            return "开启蓝牙失败";
        }
    },
    /**
     * 失败
     */
    FT_FAILED(0x60061020) {
        @Override
        public String toString() {
            return "失败";
        }
    },
    /**
     * 安卓6.0及以上系统没有开启位置服务
     */
    FT_LOCATION_UNAUTHORIZED(0x60061021) {
        @Override
        public String toString() {
            return "您的定位服务未开启，安卓6.0系统使用蓝牙需要开启位置服务";
        }
    };


    /**
     * Set once by the constructor from the constant's declared integer; the zero initializer is
     * always overwritten.
     */
    private int value = 0;

    BluetoothErrCode(int value) {
        this.value = value;
    }

    /**
     * Returns the raw integer, for example 0 for FT_SUCCESS; toString never exposes it.
     */
    public int getValue() {
        return value;
    }

}
