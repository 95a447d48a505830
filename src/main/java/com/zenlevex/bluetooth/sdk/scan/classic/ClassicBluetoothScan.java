/*
 * Runs classic Bluetooth discovery and reports each found device that has a name and passes the
 * caller's filters as a ClassicBluetoothDevice. startBtScan registers mBtScanReceiver for the
 * discovery-started, discovery-finished and device-found broadcasts, then starts discovery and an
 * optional stop timer. From then on the receiver drives the caller's callback. The session ends
 * when discovery finishes, which runs destroyBtScan and then onScanStopped. It also ends directly
 * through destroyBtScan when starting or cancelling discovery fails.
 */
package com.zenlevex.bluetooth.sdk.scan.classic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

public final class ClassicBluetoothScan implements IBluetoothScan {

    private final String TAG = getClass().getSimpleName();

    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    private List<BluetoothScanFilter> mBtScanFilter;
    private IBluetoothScanCallback mBtScanCallback;
    private Handler mUiHandler;
    private Runnable scanRunnable;


    @Override
    public BluetoothErrCode startBtScan(Context context, int duration, List<BluetoothScanFilter> btFilter,
                                        IBluetoothScanCallback btScanCallback) {
        BtLog.i(TAG, "startBtScan enter");
        // A discovery already running for this object counts as success; mBtAdapter stays set only
        // from a start until destroyBtScan.
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        if (context == null || btScanCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        // The receiver is registered before discovery starts so that the started broadcast reaches
        // it. destroyBtScan unregisters it through the same application context.
        context.getApplicationContext().registerReceiver(mBtScanReceiver, filter);

        this.mContext = context;
        this.mBtScanFilter = btFilter;
        this.mBtScanCallback = btScanCallback;

        this.mUiHandler = new Handler(context.getMainLooper());
        this.scanRunnable = new Runnable() {
            @Override
            public void run() {
                // The timer cancels discovery and leaves cleanup to the finished broadcast. Only
                // if cancelling fails does it release the session itself.
                if (!ClassicBluetoothScan.this.mBtAdapter.cancelDiscovery()) {
                    ClassicBluetoothScan.this.destroyBtScan();
                }
            }
        };

        boolean actRes = mBtAdapter.startDiscovery();
        if (actRes && duration > 0) {
            // duration is in seconds; for example, 15 posts the stop after 15000 ms. Zero or less
            // lets discovery run until it finishes or stopBtScan is called.
            mUiHandler.postDelayed(scanRunnable, 1000 * duration);
        }
        // Discovery that did not start sends no ACTION_DISCOVERY_FINISHED to release the receiver.
        if (!actRes) {
            destroyBtScan();
        }
        return actRes ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
    }


    @Override
    public BluetoothErrCode stopBtScan() {
        BtLog.i(TAG, "stopBtScan enter");
        if (mBtAdapter == null || !mBtAdapter.isDiscovering()) {
            return BluetoothErrCode.FT_SUCCESS;
        }
        // A successful cancel leaves cleanup and onScanStopped to the finished broadcast. On
        // failure the session is released here, without onScanStopped.
        boolean actRes = mBtAdapter.cancelDiscovery();
        if (!actRes) {
            destroyBtScan();
        }
        return actRes ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
    }


    /**
     * release resource，and clear scan state
     */
    private synchronized void destroyBtScan() {
        BtLog.i(TAG, "destroyBtScan enter");
        // A null mContext means the session is already released, so repeated calls return before
        // unregistering the receiver a second time, which the platform rejects with an exception.
        if (mContext == null) {
            return;
        }
        if (scanRunnable != null) {
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        mContext.getApplicationContext().unregisterReceiver(mBtScanReceiver);
        mUiHandler = null;
        mContext = null;
        mBtScanFilter = null;
        // mBtScanCallback is left set so the finished-broadcast handler can still call
        // onScanStopped after this runs.
        mBtAdapter = null;
    }

    /**
     * Basic BT Scan Receiver
     */

    private BroadcastReceiver mBtScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BtLog.i(TAG, "ACTION_FOUND enter");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                // An absent RSSI extra reads as 1; with a filter whose maximum is -40, such a
                // device fails the RSSI check.
                int deviceRssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 1);
                // Devices that report no name are never passed to the caller, even when no filter
                // is set.
                if (device == null || deviceName == null) {
                    return;
                }
                // Filters are alternatives: a device is reported once, at the first filter it
                // matches. Within a filter, a null name, name prefix or address matches anything,
                // but the RSSI bounds always apply.
                if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                    for (BluetoothScanFilter mFilter : mBtScanFilter) {
                        String filterName = mFilter.getDeviceName();
                        String filterNamePrefix = mFilter.getDeviceNamePrefix();
                        String filterAddress = mFilter.getDeviceAddress();
                        int filterMaxRssi = mFilter.getDeviceMaxRssi();
                        int filterMinRssi = mFilter.getDeviceMinRssi();
                        if (filterName != null && !filterName.equals(deviceName)) {
                            continue;
                        }
                        if (filterNamePrefix != null && !deviceName.startsWith(filterNamePrefix)) {
                            continue;
                        }
                        if (filterAddress != null && !filterAddress.equals(device.getAddress())) {
                            continue;
                        }
                        if (deviceRssi > filterMaxRssi || deviceRssi < filterMinRssi) {
                            continue;
                        }
                        final ClassicBluetoothDevice classicBluetoothDevice = new ClassicBluetoothDevice.ClassicBuilder(device)
                                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC)
                                .setBtDevRssi(deviceRssi)
                                .build();
                        if (mBtScanCallback != null) {
                            // The receiver is registered without a handler, so onReceive runs on
                            // the main thread and onScanDevice is called directly.
                            mBtScanCallback.onScanDevice(classicBluetoothDevice);
                        }
                        break;
                    }
                } else {
                    ClassicBluetoothDevice classicBluetoothDevice = new ClassicBluetoothDevice.ClassicBuilder(device)
                            .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC)
                            .setBtDevRssi(deviceRssi)
                            .build();
                    if (mBtScanCallback != null) {
                        mBtScanCallback.onScanDevice(classicBluetoothDevice);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if (mBtScanCallback != null) {
                    mBtScanCallback.onScanStarted();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // destroyBtScan runs first and leaves mBtScanCallback in place, so onScanStopped
                // is still delivered. The callback is dropped afterwards to end the session.
                destroyBtScan();
                if (mBtScanCallback != null) {
                    mBtScanCallback.onScanStopped();
                    mBtScanCallback = null;
                }
            }
        }
    };


}
