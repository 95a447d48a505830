/*
 * Checks whether the app holds the permissions its Bluetooth code needs, asking PackageManager
 * about its own package name. checkPermissions runs the manifest checks (BLUETOOTH, then
 * BLUETOOTH_ADMIN) before the location check and returns false at the first denial, logging which
 * permission is missing under the tag ContentValues.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

/**
 * <p>
 * <p>蓝牙权限检测工具类</p>
 */
public class BluetoothPermissionsUtil {

    /**
     * 检测蓝牙需要的权限
     *
     * @param context
     * @return
     */
    public static boolean checkPermissions(Context context) {
        // Uses the application context so every later check queries the same app-wide package,
        // whatever kind of context was passed in.
        Context ctx = context.getApplicationContext();
        if (!checkManifestPermissions(ctx)) {
            return false;
        }
        if (!checkLocationPermissions(ctx)) {
            return false;
        }
        Log.d("ContentValues", "权限正常");
        return true;
    }

    public static boolean checkLocationPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android M, location permission is granted at install time
            // and can't be revoked by the user.
            return true;
        }

        // Only apps targeting M or later are checked here; an app targeting an older level falls
        // through to true even on a newer system.
        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
            PackageManager pm = context.getPackageManager();
            // Both location permissions must be granted: coarse granted but fine denied, for
            // example, still returns false.
            if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION,
                    context.getPackageName()) == PackageManager.PERMISSION_DENIED
                    || pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                    context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                Log.e("ContentValues", "ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION 权限未授予");
                return false;
            }
        }

        return true;
    }

    /**
     * 获取app的Manifest 文件是否有蓝牙需要的相关权限
     *
     * @param context
     * @return
     */
    public static boolean checkManifestPermissions(Context context) {
        // The order matters only for the log: with both permissions missing, only the BLUETOOTH
        // message is written.
        if (!checkBlutoothPermissions(context)) {
            return false;
        }

        if (!checkBlutoothAdminPermissions(context)) {
            return false;
        }

        return true;
    }

    private static boolean checkBlutoothPermissions(Context context) {
        PackageManager pm = context.getPackageManager();


        if (pm.checkPermission(Manifest.permission.BLUETOOTH,
                context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Log.e("ContentValues", "BLUETOOTH 权限未授予");
            return false;
        }
        return true;
    }

    private static boolean checkBlutoothAdminPermissions(Context context) {
        PackageManager pm = context.getPackageManager();

        if (pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN,
                context.getPackageName()) == PackageManager.PERMISSION_DENIED) {
            Log.e("ContentValues", "BLUETOOTH_ADMIN 权限未授予");
            return false;
        }
        return true;
    }

}
