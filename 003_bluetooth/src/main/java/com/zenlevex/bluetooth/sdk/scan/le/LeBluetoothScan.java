/*
 * Runs a Bluetooth Low Energy scan, turns each advertisement that passes the caller's filters into
 * an LeBluetoothDevice, and hands it to the caller's callback through a main-looper handler.
 * startBtScan checks the adapter and builds one scan callback suited to the platform level through
 * initLeScanCallback. It then starts an unfiltered scan and arms an optional stop timer.
 * stopBtScan, the timer and a scan failure all end in cancelDiscovery, which stops the scan and
 * clears the shared session state: isScanning, the filter list, the handler and the caller's
 * callback. Results that arrive after that state is cleared are dropped.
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

@SuppressLint("NewApi")
public final class LeBluetoothScan implements IBluetoothScan {
    private final String TAG = getClass().getSimpleName();
    /**
     * Company identifier under which manufacturer-specific advertisement data is read. A filter's
     * manufacturer data is compared only with the bytes stored under this identifier.
     */
    private final int FT_MANU_ID = 0x096E;

    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    private Handler mUiHandler;

    /**
     * True from a successful start until cancelDiscovery. A second startBtScan while it is set
     * returns FT_SUCCESS without restarting, and stopBtScan does nothing while it is clear.
     */
    private boolean isScanning;
    private Runnable scanRunnable;
    /**
     * Only one of these two callbacks is built per session, chosen by platform level.
     * cancelDiscovery nulls it so the next start builds a fresh one.
     */
    private BluetoothAdapter.LeScanCallback oldLeScanCallback;
    private ScanCallback newLeScanCallback;
    /**
     * Null or empty means every advertisement that the scan callback accepts is reported.
     */
    private List<BluetoothScanFilter> mBtScanFilter;
    private IBluetoothScanCallback mBtScanCallback;


    @Override
    public BluetoothErrCode startBtScan(Context context, int duration, List<BluetoothScanFilter> btFilter,
                                        IBluetoothScanCallback btScanCallback) {

        if (isScanning) {
            return BluetoothErrCode.FT_SUCCESS;
        }
        if (context == null || btScanCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        BluetoothManager mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null || (mBtAdapter = mBtManager.getAdapter()) == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }
        // The callback must exist before the scan starts below, because it is the object handed to
        // the platform scanner.
        initLeScanCallback();

        this.isScanning = false;
        this.mContext = context;
        this.mBtScanFilter = btFilter;
        this.mBtScanCallback = btScanCallback;
        // Devices reach the caller by being posted through this handler, so onScanDevice runs on
        // the main looper; the stop timer also runs there.
        this.mUiHandler = new Handler(context.getMainLooper());
        this.scanRunnable = new Runnable() {
            @Override
            public void run() {
                cancelDiscovery();
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            // No platform filters are passed, so all filtering happens in onScanResult.
            // Low-latency mode trades power for faster discovery.
            mBtAdapter.getBluetoothLeScanner().startScan(null, settings, newLeScanCallback);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBtAdapter.startLeScan(oldLeScanCallback);
        }
        if (duration > 0) {
            // duration is in seconds, and 0 or less means the scan runs until stopped; for
            // example, 10 posts cancelDiscovery after 10000 ms.
            mUiHandler.postDelayed(scanRunnable, 1000 * duration);
        }
        this.isScanning = true;
        // onScanStarted runs on the caller's thread, not through the handler.
        mBtScanCallback.onScanStarted();
        return BluetoothErrCode.FT_SUCCESS;
    }


    @Override
    public BluetoothErrCode stopBtScan() {
        BtLog.i(TAG, "stopBtScan enter");
        if (!isScanning) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        // Removing the pending timer first keeps it from calling cancelDiscovery again after the
        // state has been cleared, when mBtAdapter would already be null.
        if (scanRunnable != null) {
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }
        cancelDiscovery();
        return BluetoothErrCode.FT_SUCCESS;
    }


    /**
     * Synchronized because it is reached from the timer, from stopBtScan and, through stopBtScan,
     * from onScanFailed. The scan is stopped and the state cleared before onScanStopped, and
     * mBtScanCallback is nulled only after that call. Device runnables posted earlier then find a
     * null callback and drop their device.
     */
    private synchronized void cancelDiscovery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // There is no scanner while Bluetooth is off, and no scan left to stop.
            if (mBtAdapter.getBluetoothLeScanner() != null) {
                mBtAdapter.getBluetoothLeScanner().stopScan(newLeScanCallback);
            }
            // Dropping the callback makes initLeScanCallback create a new one for the next
            // session.
            newLeScanCallback = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBtAdapter.stopLeScan(oldLeScanCallback);
            oldLeScanCallback = null;
        }
        this.isScanning = false;
        this.mBtScanFilter = null;
        this.mUiHandler = null;
        this.mBtAdapter = null;
        this.mContext = null;

        mBtScanCallback.onScanStopped();
        mBtScanCallback = null;
    }


    @SuppressLint("NewApi")
    private void initLeScanCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            newLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    BtLog.i(TAG, "onScanResult enter");
                    // A result without an advertisement record has nothing to match.
                    if (result == null || result.getScanRecord() == null) {
                        return;
                    }
                    BluetoothDevice device = result.getDevice();
                    int rssi = result.getRssi();
                    ScanRecord mScanRecord = result.getScanRecord();
                    // Service UUIDs, name and the manufacturer data under FT_MANU_ID all come from
                    // the platform's parsed record, and any of them may be null.
                    final List<ParcelUuid> radioUuids = mScanRecord.getServiceUuids();
                    String radioName = mScanRecord.getDeviceName();
                    if (radioName != null) {
                        // The name is trimmed before comparison, so a filter name must match it
                        // without surrounding whitespace.
                        radioName = radioName.trim();
                    }
                    final byte[] radioManuData = mScanRecord.getManufacturerSpecificData(FT_MANU_ID);

                    // Filters are alternatives: a device is reported once, at the first filter it
                    // fully matches. Within a filter, a null name, prefix, address, manufacturer
                    // data or UUID list matches anything, while the RSSI bounds always apply.
                    if (mBtScanFilter != null && mBtScanFilter.size() > 0) {
                        for (BluetoothScanFilter mFilter : mBtScanFilter) {
                            String filterName = mFilter.getDeviceName();
                            String filterNamePrefix = mFilter.getDeviceNamePrefix();
                            String filterAddress = mFilter.getDeviceAddress();
                            byte[] filterManuData = mFilter.getManufacturerData();
                            List<ParcelUuid> filterUuids = mFilter.getServiceUuids();
                            int filterMaxRssi = mFilter.getDeviceMaxRssi();
                            int filterMinRssi = mFilter.getDeviceMinRssi();
                            if (filterName != null && !filterName.equals(radioName)) {
                                continue;
                            }
                            if (filterAddress != null && !filterAddress.equals(device.getAddress())) {
                                continue;
                            }
                            if (filterManuData != null && !Arrays.equals(filterManuData, radioManuData))
                                continue;
                            // Both bounds are inclusive: with a minimum of -80 and a maximum of
                            // -40, an RSSI of -60 passes and -90 is skipped.
                            if (rssi > filterMaxRssi || rssi < filterMinRssi) {
                                continue;
                            }
                            // The advertisement must list every filter UUID, and one without
                            // service UUIDs fails any non-null filter UUID list.
                            if (filterUuids != null && (radioUuids == null || !radioUuids.containsAll(filterUuids))) {
                                continue;
                            }
                            if (filterNamePrefix != null && (radioName == null || !radioName.startsWith(filterNamePrefix))) {
                                continue;
                            }
                            // The raw record bytes are parsed again into the SDK's own record
                            // type, which is what LeBluetoothDevice carries.
                            final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(mScanRecord.getBytes());
                            final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                    .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE)
                                    .setBtDevRssi(rssi)
                                    .setBleParsedScanRecord(parsedScanRecord)
                                    .build();
                            // mUiHandler is null once cancelDiscovery has run, so results that
                            // arrive after a stop are dropped here.
                            if (mUiHandler != null) {
                                mUiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rechecked when the runnable runs, because the session
                                        // may have stopped between posting and running.
                                        if (mBtScanCallback != null) {
                                            mBtScanCallback.onScanDevice(leBluetoothDevice);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                    } else {
                        final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(mScanRecord.getBytes());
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
                    stopBtScan();
                }
            };
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            oldLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    BtLog.i(TAG, "onLeScan enter");
                    // The older API delivers only raw bytes, so the SDK parser supplies the name,
                    // UUIDs and manufacturer data. A null parse result ends handling of the
                    // advertisement.
                    final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord.parseFromBytes(scanRecord);
                    if (parsedScanRecord == null) {
                        return;
                    }
                    // Unlike the newer path, the name is not trimmed before matching.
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
                            if (filterName != null && !filterName.equals(radioName)) {
                                continue;
                            }
                            if (filterAddress != null && !filterAddress.equals(device.getAddress())) {
                                continue;
                            }
                            if (filterManuData != null && !Arrays.equals(filterManuData, radioManuData))
                                continue;
                            if (rssi > filterMaxRssi || rssi < filterMinRssi) {
                                continue;
                            }
                            // Here an empty filter UUID list is treated like null and imposes no
                            // constraint.
                            if (filterUuids != null && !filterUuids.isEmpty() && (radioUuids == null || !radioUuids.containsAll(filterUuids))) {
                                continue;
                            }
                            if (filterNamePrefix != null && (radioName == null || !radioName.startsWith(filterNamePrefix))) {
                                continue;
                            }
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
                            // Stopping at the first matching filter means a device is posted at
                            // most once per advertisement.
                            break;
                        }
                    } else {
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
