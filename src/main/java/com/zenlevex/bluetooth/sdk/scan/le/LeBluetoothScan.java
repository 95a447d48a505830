/*
 * Runs a Bluetooth LE scan on Android, picking the platform scanner API by OS level, checks each
 * advertisement against the caller's filters, and hands matching devices to the caller's callback
 * on the main thread. startBtScan checks the context, callback, adapter, BLE support and enabled
 * state in turn. It then builds the platform callback through initLeScanCallback, starts the scan
 * and, for a positive duration, schedules cancelDiscovery as a timeout. stopBtScan drops that
 * timer and calls cancelDiscovery, which stops the platform scan, clears the session fields and
 * reports onScanStopped. The fields are shared by the starting thread, the platform scan callbacks
 * and the runnables posted to the main thread, so each posted report checks that the caller's
 * callback is still set before using it.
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

import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.zenlevex.bluetooth.sdk.BluetoothDeviceType.BLUETOOTH_LE;
import static com.zenlevex.bluetooth.sdk.BluetoothErrCode.FT_BLE_NOT_SUPPORT;
import static com.zenlevex.bluetooth.sdk.BluetoothErrCode.FT_BT_NOT_ENABLED;
import static com.zenlevex.bluetooth.sdk.BluetoothErrCode.FT_BT_NOT_SUPPORT;
import static com.zenlevex.bluetooth.sdk.BluetoothErrCode.FT_INVALID_PARAMETER;
import static com.zenlevex.bluetooth.sdk.BluetoothErrCode.FT_SUCCESS;

@SuppressLint("NewApi")
public final class LeBluetoothScan implements IBluetoothScan
{
    /**
     * Taken from the runtime class name and used as the log tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Company identifier used to pull one manufacturer-specific data block out of each
     * advertisement; a filter's manufacturer bytes are compared only with that block.
     */
    private final int FT_MANU_ID = 0x96E; // 0x96e : 2414 : company id of the manufacturer specific data

    /**
     * Session fields are set in startBtScan and set back to null in cancelDiscovery.
     */
    private Context mContext;
    private BluetoothAdapter mBtAdapter;
    private IBluetoothScanCallback mBtScanCallback;
    private List<BluetoothScanFilter> mBtScanFilter;
    private Handler mUiHandler;

    /**
     * Makes a repeated start a no-op and lets stopBtScan return at once when nothing is running.
     */
    private boolean isScanning;

    /**
     * Only one of these two callbacks is built per start, chosen by SDK level; cancelDiscovery
     * nulls it, so initLeScanCallback must run again before each start, as startBtScan does.
     */
    private BluetoothAdapter.LeScanCallback oldLeScanCallback;
    private ScanCallback newLeScanCallback;
    /**
     * Timeout task, replaced on every successful start and cleared by stopBtScan.
     */
    private Runnable scanRunnable;

    public LeBluetoothScan()
    {

    }

    /**
     * duration is in seconds, and zero or less means no timeout. The order of checks decides which
     * error the caller sees: a BLE-capable device with Bluetooth off gets FT_BT_NOT_ENABLED.
     * btFilter may be null or empty, which reports every device found.
     */
    @Override
    public BluetoothErrCode startBtScan(final Context context, int duration, final List<BluetoothScanFilter> btFilter,
            final IBluetoothScanCallback btScanCallback)
    {

        // The running scan keeps its own filter, callback and timeout; the new arguments are
        // ignored.
        if (isScanning)
        {
            return FT_SUCCESS;
        }

        if (context == null || btScanCallback == null)
        {
            return FT_INVALID_PARAMETER;
        }

        BluetoothManager mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // mBtAdapter is assigned as a side effect inside this condition, so the later checks and
        // the scan use it.
        if (mBtManager == null || (mBtAdapter = mBtManager.getAdapter()) == null)
        {
            return FT_BT_NOT_SUPPORT;
        }

        if (!BluetoothUtil.isSystemSupportBLE(context))
        {
            return FT_BLE_NOT_SUPPORT;
        }

        if (!mBtAdapter.isEnabled())
        {
            return FT_BT_NOT_ENABLED;
        }

        // Built fresh here because the previous stop set the old callback to null.
        initLeScanCallback();

        isScanning = false;
        mContext = context;
        mBtScanFilter = btFilter;
        mBtScanCallback = btScanCallback;
        // Device reports and the timeout both run on the main thread through this handler.
        mUiHandler = new Handler(context.getMainLooper());
        scanRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                cancelDiscovery();
            }
        };

        // No platform filters are passed on either API, so all filtering happens in the callbacks
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // new Api
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            mBtAdapter.getBluetoothLeScanner().startScan(null, settings, newLeScanCallback);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // old Api
            mBtAdapter.startLeScan(oldLeScanCallback);
        }

        if (duration > 0)
        {
            // For example, a duration of 10 posts cancelDiscovery 10000 ms later.
            mUiHandler.postDelayed(scanRunnable, 1000 * duration);
        }

        isScanning = true;
        // Called synchronously on the caller's thread, after isScanning is already true.
        mBtScanCallback.onScanStarted();

        return FT_SUCCESS;
    }

    @Override
    public BluetoothErrCode stopBtScan()
    {
        BtLog.i(TAG, "stopBtScan enter");
        // When nothing is running, no onScanStopped is sent.
        if (!isScanning)
        {
            return FT_SUCCESS;
        }

        if (scanRunnable != null)
        {
            // Removing the timer keeps it from running cancelDiscovery a second time after this
            // stop.
            mUiHandler.removeCallbacks(scanRunnable);
            scanRunnable = null;
        }

        cancelDiscovery();
        return FT_SUCCESS;
    }

    /**
     * Reached either from the timeout on the main thread or from stopBtScan, and synchronized on
     * this instance. It needs a non-null mBtScanCallback, which startBtScan guarantees by
     * rejecting a null callback. Clearing the callback after onScanStopped makes any device
     * reports still queued on the handler deliver nothing.
     */
    private synchronized void cancelDiscovery()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // The platform returns a null scanner when Bluetooth is off, so the stop call is
            // skipped then.
            if (mBtAdapter.getBluetoothLeScanner() != null)
            {
                mBtAdapter.getBluetoothLeScanner().stopScan(newLeScanCallback);
            }
            newLeScanCallback = null;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            mBtAdapter.stopLeScan(oldLeScanCallback);
            oldLeScanCallback = null;
        }

        // From here on startBtScan accepts a new session.
        isScanning = false;

        mBtScanFilter = null;
        // Scan results that still arrive see a null handler and post nothing.
        mUiHandler = null;
        mBtAdapter = null;
        mContext = null;

        mBtScanCallback.onScanStopped();
        mBtScanCallback = null;
    }

    /**
     * Both callbacks read the session fields directly, so they use whatever filter, handler and
     * caller callback the current session holds.
     */
    @SuppressLint("NewApi")
    private void initLeScanCallback()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            newLeScanCallback = new ScanCallback()
            {
                // Name, service UUIDs and manufacturer data come from the platform's ScanRecord
                // for matching, while the reported device carries a record parsed from the raw
                // bytes.
                public void onScanResult(int callbackType, final ScanResult result)
                {
                    // A result without an advertisement record has nothing to match.
                    if (result == null || result.getScanRecord() == null)
                    {
                        return;
                    }
                    BtLog.i(TAG, "onScanResult enter : ThreadId : " + Thread.currentThread().getName());
                    BtLog.i(TAG, "onScanResult : " + result.getDevice().getAddress() + ", " + result.getDevice()
                            .getName());

                    final BluetoothDevice device = result.getDevice();
                    final int rssi = result.getRssi();
                    final ScanRecord mScanRecord = result.getScanRecord();
                    final List<ParcelUuid> radioUuids = mScanRecord.getServiceUuids();
                    String radioName = mScanRecord.getDeviceName();
                    if (radioName != null)
                    {
                        // Trimming lets padded names still pass the exact-name and prefix checks;
                        // the older API path does not trim.
                        radioName = radioName.trim();
                    }
                    // Null when the advertisement has no block for this identifier, so any filter
                    // that sets manufacturer data then fails.
                    final byte[] radioManuData = mScanRecord.getManufacturerSpecificData(FT_MANU_ID);

                    // With no filters, every result that has a record is reported.
                    if (mBtScanFilter == null || mBtScanFilter.size() <= 0)
                    {// 不过滤设备
                        final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord
                                .parseFromBytes(mScanRecord.getBytes());
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();

                        // A null handler means the session has ended, and the result is dropped.
                        if (mUiHandler != null)
                        {
                            mUiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mBtScanCallback != null)
                                    {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }
                        return;
                    }

                    // Filters are alternatives: a result passes when any one filter passes every
                    // check. Within a filter, a null field skips its check, but the RSSI bounds
                    // are always applied. Example: with min -80 and max -30, a result at -85 fails
                    // and one at -60 goes on to the next checks.
                    for (BluetoothScanFilter mFilter : mBtScanFilter)
                    {
                        final String filterName = mFilter.getDeviceName();
                        final String filterNamePrefix = mFilter.getDeviceNamePrefix();
                        final String filterAddress = mFilter.getDeviceAddress();
                        final byte[] filterManuData = mFilter.getManufacturerData();
                        final List<ParcelUuid> filterUuids = mFilter.getServiceUuids();
                        final int filterMaxRssi = mFilter.getDeviceMaxRssi();
                        final int filterMinRssi = mFilter.getDeviceMinRssi();

                        // Exact, case-sensitive match against the trimmed name; a device that
                        // advertises no name fails whenever a name filter is set.
                        if (filterName != null && !filterName.equals(radioName))
                        {
                            continue;
                        }
                        if (filterAddress != null && !filterAddress.equals(device.getAddress()))
                        {
                            continue;
                        }
                        // Arrays.equals needs the same length and the same bytes, so a shorter or
                        // longer block fails.
                        if (filterManuData != null && !Arrays.equals(filterManuData, radioManuData))
                        {
                            continue;
                        }
                        if (rssi > filterMaxRssi || rssi < filterMinRssi)
                        {
                            continue;
                        }
                        // On this path, sharing at least one UUID is enough, and an empty filter
                        // list is ignored.
                        if (filterUuids != null && !filterUuids.isEmpty() && (radioUuids == null
                                || Collections.disjoint(radioUuids, filterUuids)))
                        {
                            continue;
                        }
                        // Prefix matching is case-sensitive and also fails for a device with no
                        // advertised name.
                        if (filterNamePrefix != null && (radioName == null || !radioName.startsWith(filterNamePrefix)))
                        {
                            continue;
                        }

                        // The raw record is parsed only once some filter has matched.
                        final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord
                                .parseFromBytes(mScanRecord.getBytes());
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();
                        if (mUiHandler != null)
                        {
                            mUiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mBtScanCallback != null)
                                    {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }
                        // Returning here gives one report per result even when several filters
                        // would match it.
                        return;
                    }
                }

                public void onScanFailed(int errorCode)
                {
                    BtLog.e(TAG, "onScanFailed errorCode = " + errorCode);
                    // The session ends as stopBtScan ends it: the caller gets onScanStopped and a
                    // later start scans again.
                    stopBtScan();
                }
            };

        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            oldLeScanCallback = new BluetoothAdapter.LeScanCallback()
            {
                // The raw bytes are parsed first, and an advertisement that cannot be parsed is
                // dropped before any filtering.
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord)
                {
                    BtLog.i(TAG, "onLeScan enter");
                    final LeBluetoothParsedScanRecord parsedScanRecord = LeBluetoothParsedScanRecord
                            .parseFromBytes(scanRecord);
                    if (parsedScanRecord == null)
                    {
                        return;
                    }

                    // Unlike the Lollipop path, the name is compared untrimmed here.
                    String radioName = parsedScanRecord.getDeviceName();
                    final byte[] radioManuData = parsedScanRecord.getManufacturerSpecificData(FT_MANU_ID);
                    final List<ParcelUuid> radioUuids = parsedScanRecord.getServiceUuids();

                    if (mBtScanFilter == null || mBtScanFilter.size() <= 0)
                    {// 不过滤设备
                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();
                        if (mUiHandler != null)
                        {
                            mUiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mBtScanCallback != null)
                                    {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }
                        return;
                    }

                    for (BluetoothScanFilter mFilter : mBtScanFilter)
                    {
                        final String filterName = mFilter.getDeviceName();
                        final String filterNamePrefix = mFilter.getDeviceNamePrefix();
                        final String filterAddress = mFilter.getDeviceAddress();
                        final byte[] filterManuData = mFilter.getManufacturerData();
                        final List<ParcelUuid> filterUuids = mFilter.getServiceUuids();
                        final int filterMaxRssi = mFilter.getDeviceMaxRssi();
                        final int filterMinRssi = mFilter.getDeviceMinRssi();

                        if (filterName != null && !filterName.equals(radioName))
                        {
                            continue;
                        }
                        if (filterAddress != null && !filterAddress.equals(device.getAddress()))
                        {
                            continue;
                        }
                        if (filterManuData != null && !Arrays.equals(filterManuData, radioManuData))
                        {
                            continue;
                        }
                        if (rssi > filterMaxRssi || rssi < filterMinRssi)
                        {
                            continue;
                        }
                        // Here every filter UUID must appear in the advertisement. Example: a
                        // filter of {A, B} against an advertisement of {A} fails on this path but
                        // passes the Lollipop path.
                        if (filterUuids != null && !filterUuids.isEmpty() && (radioUuids == null || !radioUuids
                                .containsAll(filterUuids)))
                        {
                            continue;
                        }
                        if (filterNamePrefix != null && (radioName == null || !radioName.startsWith(filterNamePrefix)))
                        {
                            continue;
                        }

                        final LeBluetoothDevice leBluetoothDevice = new LeBluetoothDevice.LeBuilder(device)
                                .setBluetoothDeviceType(BLUETOOTH_LE)
                                .setBtDevRssi(rssi)
                                .setBleParsedScanRecord(parsedScanRecord)
                                .build();
                        if (mUiHandler != null)
                        {
                            mUiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (mBtScanCallback != null)
                                    {
                                        mBtScanCallback.onScanDevice(leBluetoothDevice);
                                    }
                                }
                            });
                        }

                        // As on the other path, the first matching filter ends the loop, so each
                        // advertisement yields at most one report.
                        return;
                    }
                }
            };
        }

    }
}
