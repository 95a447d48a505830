package com.zenlevex.bluetooth.sdk.scan;

import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.scan.classic.ClassicBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothScan;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

/**
 * Static facade that holds at most one scanner, shared by all callers. The kind of scanner follows
 * the device type of the last start request.
 */
public class BluetoothScan
{
    private static final String TAG = "BluetoothScan";

    private static IBluetoothScan bluetoothScan;

    /**
     * Must be call {@link #btCommstopScan} before you call {@link #btCommStartScan} again
     *
     * @param context        特定的context Cannot be null.
     * @param btDevType      设备类型
     * @param scanInterval   超时时间 -------as seconds
     * @param btFilter       指定扫描的设备
     * @param btScanCallback 扫描的回调
     * @return the error code of the scan start
     */
    public static synchronized BluetoothErrCode btCommStartScan(Context context, BluetoothDeviceType btDevType, int scanInterval,
            List<BluetoothScanFilter> btFilter, IBluetoothScanCallback btScanCallback)
    {
        BtLog.i(TAG, "btCommStartScan enter");
        if (btDevType == BluetoothDeviceType.BLUETOOTH_CLASSIC)
        {
            // An existing scanner of the same kind is reused, so its own isScanning check makes a
            // repeated start return success without restarting.
            if (!(bluetoothScan instanceof ClassicBluetoothScan))
            {
                // A scan of the other kind is stopped before its scanner is let go.
                if (bluetoothScan != null)
                {
                    bluetoothScan.stopBtScan();
                }
                bluetoothScan = new ClassicBluetoothScan();
            }
        }
        else if (btDevType == BluetoothDeviceType.BLUETOOTH_LE)
        {
            if (!(bluetoothScan instanceof LeBluetoothScan))
            {
                if (bluetoothScan != null)
                {
                    bluetoothScan.stopBtScan();
                }
                bluetoothScan = new LeBluetoothScan();
            }
        }
        else
        {
            // Any other type, including null, is rejected here and the held scanner is left
            // untouched.
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        return bluetoothScan.startBtScan(context, scanInterval, btFilter, btScanCallback);
    }

    /**
     * Stop a currently running scan on the Bluetooth device.
     */
    public static synchronized void btCommstopScan()
    {
        BtLog.i(TAG, "btCommstopScan enter");
        if (bluetoothScan != null)
        {
            bluetoothScan.stopBtScan();
            // Dropping the instance makes the next start build a fresh scanner.
            bluetoothScan = null;
        }
    }

}
