/*
 * Bonds with one remote device and reports the result through BlehPermissionEnableCallback.
 * createBond records the target address and asks the system to bond. The outcome arrives as
 * ACTION_BOND_STATE_CHANGED broadcasts, so registerReceiver should be called before createBond and
 * unregisterReceiver when done. The receiver drops broadcasts for other addresses, maps
 * BOND_BONDED to onEnableSuccess and BOND_NONE to onEnableFail. On BOND_BONDING it starts a timer
 * that calls onEnableFail unless one of those states cancels it first. mBondAddress and mTimer are
 * the state these paths share.
 */
package com.zenlevex.bluetooth.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

public class BluetoothPermissionEnable {

    private final static String TAG = "BluetoothBondEnable";

    /**
     * Default and minimum bond timeout, in milliseconds.
     */
    private final static int TIME_OUT = 30 * 1000;

    private int mBondTimeout = TIME_OUT;

    private BluetoothAdapter mBluetoothAdapter;

    private BluetoothManager mBluetoothManager;

    private CountDownTimer mTimer;

    private Context mContext;

    /**
     * The device that createBond was asked to bond; the receiver ignores other devices.
     */
    private String mBondAddress;

    //此回调函数负责与SDK交互
    private BlehPermissionEnableCallback mBlehPermissionEnableCallback;

    public interface BlehPermissionEnableCallback {

        void onEnableSuccess();

        void onEnableFail();
    }

    public BluetoothPermissionEnable(Context context, int timeout, BlehPermissionEnableCallback blehPermissionEnableCallback) {

        mContext = context;
        // The timeout is clamped to at least TIME_OUT: 10000 becomes 30000, while 60000 stays
        // 60000.
        mBondTimeout = timeout > TIME_OUT ? timeout : TIME_OUT;
        mBlehPermissionEnableCallback = blehPermissionEnableCallback;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * 查询指定mac的蓝牙绑定状态
     *
     * @param macAddress mac地址
     * @return 状态 true:已绑定
     */
    public boolean getBleBondState(String macAddress) {

        // Only devices currently connected over GATT are searched, so a device that is bonded but
        // not connected yields false.
        List<BluetoothDevice> mConnectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        for (BluetoothDevice device : mConnectedDevices) {

            if (TextUtils.equals(device.getAddress(), macAddress)) {
                int state = device.getBondState();
                if (state == BluetoothDevice.BOND_BONDED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 调用 bond 模块，进行绑定
     *
     * @param macAddress
     */
    public void createBond(String macAddress) {

        // Recorded before bonding starts so the receiver accepts this device's broadcasts. A later
        // call replaces it, after which the earlier device's broadcasts are ignored.
        mBondAddress = macAddress;
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAddress);
        boolean result;
        // BluetoothDevice.createBond is public API only from KITKAT (API 19); older systems get
        // onEnableFail immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mBlehPermissionEnableCallback.onEnableFail();
            return;
        } else {
            // True only means bonding has started; success or failure is reported later through
            // the receiver.
            result = device.createBond();
            if (!result) {
                mBlehPermissionEnableCallback.onEnableFail();
                return;
            }
        }

    }
    @Deprecated
    public void removeBond(String macAddress) {
        mBluetoothAdapter.getRemoteDevice(macAddress);
    }

    /**
     * 注册广播接收器
     */
    public void registerReceiver() {

        final IntentFilter mIntentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // High priority asks the system to deliver this filter's broadcasts ahead of
        // lower-priority receivers.
        mIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        mContext.registerReceiver(broadcastReceiver, mIntentFilter);
    }

    /**
     * 取消广播接收器
     */
    public void unregisterReceiver() {

        // broadcastReceiver is a final field, so only mContext can actually be null here.
        if (null != mContext && null != broadcastReceiver) {
            broadcastReceiver.setOrderedHint(false);
            mContext.unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * 接收蓝牙绑定事件相对应的广播
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent == null ? null : intent.<BluetoothDevice>getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Broadcasts with no device extra, or for any address other than mBondAddress, are
            // dropped before the bond state is read.
            if (device == null || !TextUtils.equals(device.getAddress(), mBondAddress)) {
                return;
            }
            if(intent != null && intent.hasExtra(BluetoothDevice.EXTRA_BOND_STATE)) {
                // A missing extra reads as ERROR, which matches no case in handleStateChanged and
                // is ignored.
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                handleStateChanged(state);
            } else {
                Log.e(TAG, "receiver is null or extra is empty");
            }
        }
        /**
         * 处理蓝牙状态
         */
        void handleStateChanged(int state) {
            // Only the device being bonded reaches this.
            switch (state) {
                case BluetoothDevice.BOND_NONE:
                    Log.d(TAG, "BOND_NONE");

                    // Cancelling stops a pending timeout from sending a second onEnableFail after
                    // this final state.
                    if (null != mTimer) {
                        mTimer.cancel();
                    }

                    if (null == mBlehPermissionEnableCallback)
                        return;
                    mBlehPermissionEnableCallback.onEnableFail();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    Log.d(TAG, "BOND_BONDED");
                    if (null != mTimer) {
                        mTimer.cancel();
                    }

                    if (null == mBlehPermissionEnableCallback)
                        return;
                    mBlehPermissionEnableCallback.onEnableSuccess();
                    break;
                case BluetoothDevice.BOND_BONDING:
                    Log.d(TAG, "BOND_BONDING");

                    // CountDownTimer delivers its callbacks on the looper of the thread that
                    // creates it, so it is built on the main looper. Because the interval equals
                    // the duration, onTick does nothing and onFinish runs once after mBondTimeout.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTimer = new CountDownTimer(mBondTimeout, mBondTimeout) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                }

                                @Override
                                public void onFinish() {
                                    BtLog.d(TAG, "====>>> onFinish");
                                    if (null == mBlehPermissionEnableCallback)
                                        return;
                                    // Reached only if neither BOND_BONDED nor BOND_NONE arrived
                                    // within mBondTimeout and cancelled this timer.
                                    mBlehPermissionEnableCallback.onEnableFail();
                                }
                            }.start();
                        }
                    });
                    break;
            }
        }
    };
}
