/*
 * Single static entry point for scanning. It routes each request to a classic or an LE scanner and
 * keeps one shared scanner instance between calls. Starting a scan first stops any running scan,
 * then reuses the scanner if it is already of the requested kind or replaces it otherwise;
 * stopping also drops the instance. Both methods are synchronized on the class, so a start and a
 * stop never interleave.
 */
package com.zenlevex.bluetooth.sdk.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.scan.classic.ClassicBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothScan;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

/**
 * <p>description：该类包含了蓝牙扫描的统一入口。
 */
public class BluetoothScan {
    private static final String TAG = "BluetoothScan";

    /**
     * The one active scanner, shared by all callers; it is null until the first start and again
     * after a stop.
     */
    private static IBluetoothScan bluetoothScan;

    /**
     * 蓝牙扫描
     *
     * @param context          上下文
     * @param btDevType        扫描设备的蓝牙类型
     * @param scanTimeout      扫描时长
     * @param btScanFilterList 过滤器
     * @param btScanCallback   回调函数
     * @return 错误码
     */
    public static synchronized BluetoothErrCode btCommStartScan(Context context,
                                                   BluetoothDeviceType btDevType,
                                                   int scanTimeout,
                                                   List<BluetoothScanFilter> btScanFilterList,
                                                   IBluetoothScanCallback btScanCallback) {

        BtLog.i(TAG, "btCommStartScan enter");
        if (bluetoothScan != null) {
            // Any running scan is stopped before the type is checked. For example, switching from
            // an LE scan to a classic one stops the LE scan first.
            bluetoothScan.stopBtScan();
        }
        if (btDevType == BluetoothDeviceType.BLUETOOTH_CLASSIC) {
            // A scanner of the same kind is reused rather than recreated.
            if (!(bluetoothScan instanceof ClassicBluetoothScan)) {
                bluetoothScan = new ClassicBluetoothScan();
            }
        } else if (btDevType == BluetoothDeviceType.BLUETOOTH_LE) {
            if (!(bluetoothScan instanceof LeBluetoothScan)) {
                bluetoothScan = new LeBluetoothScan();
            }
        } else {
            // By this point the previous scan has already been stopped, and its scanner stays in
            // the field.
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        // The scanner's own result code is returned as is.
        return bluetoothScan
                .startBtScan(context,
                        scanTimeout,
                        btScanFilterList,
                        btScanCallback);
    }

    /**
     * 停止蓝牙扫描
     */
    public synchronized static void btCommstopScan() {
        BtLog.i(TAG, "btCommstopScan enter");
        if (bluetoothScan != null) {
            bluetoothScan.stopBtScan();
            // Setting the field to null means the next start always creates a fresh scanner.
            bluetoothScan = null;
        }
    }

}
