/*
 * Gathers static helpers around the default Bluetooth adapter: listing and removing bonded
 * devices, checking adapter support and enabled state, checking one runtime permission, and
 * checking BLE support. Each call fetches the default adapter afresh and keeps no state between
 * calls.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BluetoothUtil {
    /**
     * 取得已配对蓝牙设备列表
     *
     * @return
     * @throws Exception
     */
    public static Set<BluetoothDevice> getBondedDevices() throws Exception {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the hardware has no Bluetooth, reported here as an
        // exception rather than an empty set.
        if (btAdapter == null) {
            throw new Exception("This device does not support bluetooth!");
        }
        return btAdapter.getBondedDevices();
    }

    /**
     * 解除所有已配对蓝牙设备
     *
     * @return
     */
    public static boolean removeAllBondedDevices() throws Exception {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            throw new Exception("This device does not support bluetooth!");
        }

        Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
        // An empty or null bond set skips the loop and counts as success.
        if (devices != null && devices.size() > 0) {
            for (BluetoothDevice device : devices) {
                try {
                    // removeBond is looked up by reflection; the first device for which it fails
                    // or returns false ends the loop with false, and devices unbonded before that
                    // stay unbonded.
                    Method method = device.getClass().getMethod("removeBond", (Class[]) null);
                    Boolean re = (Boolean) method.invoke(device, (Object[]) null);
                    if (!re) {
                        return re;
                    }
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检测系统蓝牙环境信息
     *
     * @return
     */
    public static BluetoothErrCode checkBluetoothEnv() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }

        // Support is checked before enabled state, so a missing adapter reports FT_BT_NOT_SUPPORT,
        // never FT_BT_NOT_ENABLED.
        if (!btAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }

        return BluetoothErrCode.FT_SUCCESS;
    }


    /**
     * 检测是否已授予指定权限
     *
     * @param context
     * @param permission
     * @return
     */
    public static boolean checkHasPermission(Context context, String permission) {
        // Asks the runtime permission state for this context, unlike BluetoothPermissionsUtil,
        // which queries PackageManager by package name.
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测设备是否支持 BLE
     *
     * @param context
     * @return
     */
    @SuppressLint("InlinedApi")
    public static boolean isSystemSupportBLE(Context context) {
        // BLE APIs arrived in API 18, so older systems report no support without asking
        // PackageManager.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false;
        }

        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

}
