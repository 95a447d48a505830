/*
 * Runs a Bluetooth LE scan through the platform API that matches the device's SDK level. Each
 * advertisement is checked against caller-supplied filters, and matches are handed to the caller's
 * callback on the main thread. startBtScan checks its inputs and the Bluetooth state, builds the
 * platform callback, starts scanning and can schedule an automatic stop after a number of seconds.
 * The timer, stopBtScan and a scan failure all reach cancelDiscovery, which stops the platform
 * scan, clears the session fields and fires onScanStopped. The adapter, filters, handler and
 * caller callback are shared by the start path, the scan callbacks and the stop path, and
 * isScanning keeps a second start or stop from acting.
 */
package com.zenlevex.bluetooth.sdk.scan.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;

import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.Arrays;
import java.util.List;

/**
 * Handle Bluetooth LE scan business
 */
@SuppressLint("NewApi")
public final class LeBluetoothScan implements IBluetoothScan {

    /**
     * object itself String tag
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Bluetooth manufacturer ID
     */
    private final int FT_MANU_ID = 2414;

    /**
     * Set on each start. cancelDiscovery does nothing while this is null, so it also marks whether
     * a session has set up its platform scan.
     */
    private BluetoothAdapter mBtAdapter;

    /**
     * Receives onScanStarted, onScanDevice and onScanStopped. It is cleared right after
     * onScanStopped, which is why posted device runnables check it for null before use.
     */
    private IBluetoothScanCallback mBtScanCallback;

    /**
     * Filters are alternatives: a result is delivered if any one filter matches, and within a
     * filter every criterion that is set must hold. A null or empty list delivers every result.
     */
    private List<BluetoothScanFilter> mBtScanFilter;

    /**
     * Bound to the main looper, so both the auto-stop timer and every onScanDevice call run on the
     * main thread. Set to null on stop, which makes results that arrive late get dropped.
     */
    private Handler mUiHandler;

    /**
     * Auto-stop task. stopBtScan removes it so it cannot run cancelDiscovery again after a manual
     * stop.
     */
    private Runnable scanRunnable;

    /**
     * Legacy-API callback, built only below Lollipop. The same instance must be passed to
     * stopLeScan that was passed to startLeScan.
     */
    private BluetoothAdapter.LeScanCallback oldLeScanCallback;

    /**
     * Lollipop-and-later callback. stopScan identifies the scan by this instance, so it must stay
     * the one given to startScan until the scan is stopped.
     */
    private ScanCallback newLeScanCallback;

    private boolean isScanning;

    private int scanClientId = -1;

    private Context mContext;

    /**
     * Checks run in a fixed order, and the first failure is returned: missing context or callback,
     * no Bluetooth service, no adapter, no BLE support, Bluetooth off. duration is in seconds;
     * zero or a negative value scans until stopBtScan.
     */
    @Override
    public BluetoothErrCode startBtScan(final Context context, final int duration,
                                        final List<BluetoothScanFilter> btFilter,
                                        IBluetoothScanCallback btScanCallback) {
        // An active scan makes this call a successful no-op, so the new filters, duration and
        // callback are ignored.
        if (isScanning) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        // check parameter
        if (context == null || btScanCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        BluetoothManager mBtManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }

        mBtAdapter = mBtManager.getAdapter();
        if (mBtAdapter == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }

        // check whether system support Bluetooth BLE
        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }

        // check whether Bluetooth is on
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }

        // initialize callback
        initLeScanCallback();

        isScanning = false;
        mContext = context;
        mBtScanFilter = btFilter;
        mBtScanCallback = btScanCallback;
        // Uses the context's main looper whatever thread calls startBtScan.
        mUiHandler = new Handler(context.getMainLooper());
        // When the timer fires, it ends the session the same way a manual stop does, including
        // onScanStopped.
        scanRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDiscovery();
            }
        };

        // On Lollipop and later the scan runs in low-latency mode with no platform filters, so
        // every advertisement reaches onScanResult and all filtering happens in this class. On SDK
        // levels below Jelly Bean MR2 no scan starts, yet the method still reports success and
        // onScanStarted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mBtAdapter.getBluetoothLeScanner().startScan(null, settings, newLeScanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBtAdapter.startLeScan(oldLeScanCallback);
        }

        if (duration > 0) {
            // Converts seconds to milliseconds, for example a duration of 10 posts the stop 10000
            // ms later.
            mUiHandler.postDelayed(scanRunnable, 1000 * duration);
        }

        // Set only after the platform scan has been started. onScanStarted runs synchronously on
        // the caller's thread.
        isScanning = true;
        mBtScanCallback.onScanStarted();

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * stop Bluetooth scan
     */
    @Override
    public BluetoothErrCode stopBtScan() {
        BtLog.i(TAG, "stopBtScan enter");

        // Stopping while idle returns success and does not call onScanStopped.
        if (!isScanning) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        // The timer is removed before the scan is cancelled, so it cannot fire later and reach a
        // session that has already been cleared.
        if (scanRunnable != null) {
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }

        cancelDiscovery();

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * Synchronized because it is reached from the main-thread timer as well as from stopBtScan,
     * which can be called from the caller's thread or from onScanFailed. It stops whichever API
     * the start path used, resets all session fields, then calls onScanStopped on the current
     * thread and drops the callback.
     */
    private synchronized void cancelDiscovery() {
        if (mBtAdapter == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner can return null, for example once Bluetooth is off, so it is
            // checked before stopping.
            if (mBtAdapter.getBluetoothLeScanner() != null) {
                mBtAdapter.getBluetoothLeScanner().stopScan(newLeScanCallback);
            }
            // Dropped here because each startBtScan builds a new callback through
            // initLeScanCallback.
            newLeScanCallback = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBtAdapter.stopLeScan(oldLeScanCallback);
            oldLeScanCallback = null;
        }

        isScanning = false;
        mBtScanFilter = null;
        mUiHandler = null;
        mBtAdapter = null;
        mContext = null;
        // Must run before the callback field is cleared on the next line.
        mBtScanCallback.onScanStopped();
        mBtScanCallback = null;
    }

    /**
     * initialize LE scan callback
     */
    @SuppressLint("NewApi")
    private void initLeScanCallback() {
        // Builds only the callback for the API that startBtScan and cancelDiscovery will use on
        // this SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, final ScanResult result) {
                    // A result without an advertisement record has nothing to match.
                    if (result == null || result.getScanRecord() == null) {
                        return;
                    }
                    BtLog.i(TAG, "onScanResult : " + result.getScanRecord().getDeviceName() + result.getScanRecord().getServiceUuids());

                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    final ScanRecord mScanRecord = result.getScanRecord();
                    // This is null when the advertisement lists no service UUIDs, and then any
                    // non-empty UUID filter fails.
                    final List<ParcelUuid> radioUuids = mScanRecord.getServiceUuids();
                    // Trimmed so that a name such as " Sensor " still equals a filter name of
                    // "Sensor".
                    String radioName = mScanRecord.getDeviceName();
                    if (radioName != null) {
                        radioName = radioName.trim();
                    }
                    // Only the payload stored under FT_MANU_ID is compared; data from other
                    // manufacturer IDs is ignored. A null result here fails any filter that sets
                    // manufacturer data.
                    byte[] radioManuData = mScanRecord.getManufacturerSpecificData(FT_MANU_ID);

                    // Example: a filter with name "Sensor", minimum -80 and maximum -30 passes a
                    // result named "Sensor" at -60, but rejects the same device at -90.
                    if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                        for (BluetoothScanFilter mFilter : mBtScanFilter) {
                            String filterName = mFilter.getDeviceName();
                            String filterNamePrefix = mFilter.getDeviceNamePrefix();
                            String filterAddress = mFilter.getDeviceAddress();
                            byte[] filterManuData = mFilter.getManufacturerData();
                            List<ParcelUuid> filterUuids = mFilter.getServiceUuids();
                            // The RSSI bounds have no "unset" option, so each filter's range must
                            // cover the RSSI of any result it should accept.
                            int filterMaxRssi = mFilter.getDeviceMaxRssi();
                            int filterMinRssi = mFilter.getDeviceMinRssi();

                            // Null filter fields match anything. An empty UUID list also matches
                            // anything, and otherwise every filter UUID must appear among the
                            // advertised UUIDs.
                            if ((filterName == null || filterName.equals(radioName))
                                    && (filterAddress == null || filterAddress.equals(device.getAddress()))
                                    && (filterManuData == null || Arrays.equals(filterManuData, radioManuData))
                                    && (rssi <= filterMaxRssi && rssi >= filterMinRssi)
                                    && (filterUuids == null || filterUuids.isEmpty() || (radioUuids != null && radioUuids.containsAll(filterUuids)))
                                    && (filterNamePrefix == null || (radioName != null && radioName.startsWith(filterNamePrefix)))) {
                                // The raw record bytes are parsed into the SDK's own record type,
                                // so both API paths deliver the same kind of parsed record.
                                LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(mScanRecord.getBytes());
                                final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                        .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                        .setBtDevRssi(rssi)
                                        .setBleParsedScanRecord(parsedScanRecord)
                                        .build();
                                // Delivery is posted to the main thread. A null handler means the
                                // scan has already stopped, so the result is dropped.
                                if (mUiHandler != null) {
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mBtScanCallback != null) {
                                                mBtScanCallback.onScanDevice(leBluetoothDevice);
                                            }
                                        }
                                    });
                                }

                                // Ends after the first matching filter, so one advertisement
                                // yields at most one onScanDevice even when several filters match.
                                return;
                            }
                        }
                    } else {
                        // With no filters, every result that has a scan record is delivered.
                        LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(mScanRecord.getBytes());
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();
                        if (mUiHandler != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtScanCallback != null) {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // A failure ends the session as stopBtScan does: the caller gets onScanStopped
                    // and a later start scans again.
                    BtLog.e(TAG, "onScanFailed errorCode = " + errorCode);
                    // Failure ends the session the same way a manual stop does.
                    stopBtScan();
                }
            };

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // The legacy API passes raw bytes, so the record is parsed first and the same filter
            // rules are applied to the parsed fields. The name is not trimmed on this path.
            oldLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    BtLog.i(TAG, "onLeScan enter");
                    final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(scanRecord);
                    // A record that cannot be parsed is dropped before any filter check.
                    if (parsedScanRecord == null) {
                        return;
                    }

                    String radioName = parsedScanRecord.getDeviceName();
                    byte[] radioManuData = parsedScanRecord.getManufacturerSpecificData(FT_MANU_ID);
                    List<ParcelUuid> radioUuids = parsedScanRecord.getServiceUuids();

                    if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                        for (BluetoothScanFilter mFilter : mBtScanFilter) {
                            String filterName = mFilter.getDeviceName();
                            String filterNamePrefix = mFilter.getDeviceNamePrefix();
                            String filterAddress = mFilter.getDeviceAddress();
                            byte[] filterManuData = mFilter.getManufacturerData();
                            List<ParcelUuid> filterUuids = mFilter.getServiceUuids();
                            int filterMaxRssi = mFilter.getDeviceMaxRssi();
                            int filterMinRssi = mFilter.getDeviceMinRssi();

                            if ((filterName == null || filterName.equals(radioName))
                                    && (filterAddress == null || filterAddress.equals(device.getAddress()))
                                    && (filterManuData == null || Arrays.equals(filterManuData, radioManuData))
                                    && (rssi <= filterMaxRssi && rssi >= filterMinRssi)
                                    && (filterUuids == null || filterUuids.isEmpty() || (radioUuids != null && radioUuids.containsAll(filterUuids)))
                                    && (filterNamePrefix == null || (radioName != null && radioName.startsWith(filterNamePrefix)))) {
                                final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                        .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                        .setBtDevRssi(rssi)
                                        .setBleParsedScanRecord(parsedScanRecord)
                                        .build();
                                if (mUiHandler != null) {
                                    mUiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mBtScanCallback != null) {
                                                mBtScanCallback.onScanDevice(leBluetoothDevice);
                                            }
                                        }
                                    });
                                }
                                // As on the newer path, only the first matching filter leads to a
                                // delivery.
                                return;
                            }
                        }
                    } else {
                        // With no filters, every record that parses is delivered.
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();
                        if (mUiHandler != null) {
                            mUiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (mBtScanCallback != null) {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }
                    }
                }
            };
        }
    }
}
