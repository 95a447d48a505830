/*
 * Drives a Bluetooth key on behalf of a native layer. It checks the Bluetooth environment and
 * location permission, scans for keys that advertise one service UUID, connects to a chosen
 * address, and exchanges data with the key. Scan results go into scanedDevMap keyed by MAC, and a
 * successful connect puts the device into connectedDevMap keyed by its hashCode, which is also the
 * handle given back to the caller for Disconnect, IsConnected and the send methods. Connect blocks
 * the calling thread on the device object's monitor until a connection callback, the bonding
 * thread, CancelConnect or the timeout ends the wait, and Finalize stops scanning, disconnects
 * every connected key and empties both maps.
 */
package com.zenlevex.bluetooth.key.ckey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.FTBtKeyRecvDataCallback;
import com.zenlevex.bluetooth.key.FTBtKeyRecvSyncHelper;
import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothPermissionEnable;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothPermissionsUtil;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothStateReceiver;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommUuids;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScan;
import com.zenlevex.bluetooth.sdk.scan.BluetoothScanFilter;
import com.zenlevex.bluetooth.sdk.scan.IBluetoothScanCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds its scan and connection state per instance, except findUUID, which is static and so shared
 * by every instance.
 */
public class FTBluetoothKey {
    private Context mContext = null;

    private static final String TAG = "FTBluetoothKey";

    private static final String SDK_VERSION = "2.0.20.0205";

    /**
     * Used by SendAndRecvSync when the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT_MS = 2000;
    /**
     * Package size handed to communicate for an LE key, against CLASSIC_BUFFER_SIZE for a classic
     * key.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    private static final int CLASSIC_BUFFER_SIZE = 1024;
    /**
     * Accepted values of btDevType in ftBTKeyComm_StartScan: 3 selects classic Bluetooth and 4
     * selects LE, and any other value is a parameter error.
     */
    private static final int FT_COMMTYPE_BT3 = 3;
    private static final int FT_COMMTYPE_BT4 = 4;

    /**
     * The number of extra connect attempts the CONNECT_FAIL branch makes before it reports
     * failure. Initialize, each success and each break-off reset reConnectTimes to this value,
     * while cancel, disconnect, finalize and a timed-out connect set it to 0 so that no retry
     * follows.
     */
    private static final int RECONNECT_TIMES = 2;

    /**
     * Keyed by MAC address. StartScan clears it, and Connect and CancelConnect look devices up
     * here, so a key must be seen in the latest scan before it can be connected.
     */
    private Map<String, BaseBluetoothDevice> scanedDevMap = new ConcurrentHashMap<>();
    /**
     * Keyed by the device's hashCode, the same value written to handler[0] on connect. Entries
     * leave it on a DISCONNECT break-off and in Finalize.
     */
    private Map<Integer, BaseBluetoothDevice> connectedDevMap = new ConcurrentHashMap<>();
    private int reConnectTimes = RECONNECT_TIMES;
    /**
     * Set on each STATE_CONNECTED from configUUIDs and cleared on each STATE_DISCONNECTED.
     */
    private static boolean findUUID = false;

    /**
     * Registered for adapter state changes on the application context in Initialize, and
     * unregistered in Finalize.
     */
    private BluetoothStateReceiver btStateChangedReceiver;

    /**
     * Written from callback threads and read by Connect after its wait ends, so it carries the
     * outcome of the latest connect attempt.
     */
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;


    public FTBluetoothKey(Context context) {
        this.mContext = context;
    }

    /**
     * Checks the Bluetooth environment and then location permission before registering the state
     * receiver, and returns the first failing check as an FTBtKeyErrCode value.
     */
    public int ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "ftBTKeyComm_Initialize enter");
        // Finalize drops the context, so a finalized instance cannot be initialized again.
        if (mContext == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS)
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Calling Initialize twice replaces the receiver instead of registering a second one
        // alongside it.
        if (btStateChangedReceiver != null)
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, mIntentFilter);

        // Restores the retry budget and the default result that earlier connect attempts may have
        // changed.
        reConnectTimes = 2;
        connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "ftBTKeyComm_Finalize enter");
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }

        // The budget drops to 0 before the disconnect loop, so a CONNECT_FAIL callback raised by
        // these disconnects does not start a retry.
        reConnectTimes = 0;
        BluetoothScan.btCommstopScan();
        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
            for (Iterator<BaseBluetoothDevice> iterator = connectedDevMap.values().iterator(); iterator.hasNext(); ) {
                BaseBluetoothDevice baseDevice = iterator.next();
                if (baseDevice != null)
                    baseDevice.disconnect();
            }
        }
        // Both maps are cleared only after the disconnect loop, and a DISCONNECT callback that
        // arrives later removes nothing.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }
        if (connectedDevMap != null) {
            connectedDevMap.clear();
        }
        mContext = null;
    }

    /**
     * Starts a scan filtered to the single key service UUID and reports to the native layer
     * through native_scanCallback: SCAN_START, then SCAN_ING for each device, then SCAN_STOP. The
     * value returned comes from the scan start as a BluetoothErrCode value, not mapped through
     * FTBtKeyErrCode as the checks above are.
     */
    public int ftBTKeyComm_StartScan(final int btDevType, boolean repeatable, int scanTimeout) {
        BtLog.i(TAG, "ftBTKeyComm_StartScan enter");
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS)
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        BluetoothDeviceType mBtDeviceType;
        if (btDevType == FT_COMMTYPE_BT3) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (btDevType == FT_COMMTYPE_BT4) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        // Each scan starts from an empty map, so a key found by an earlier scan cannot be
        // connected by MAC unless this scan sees it again.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }
        List<BluetoothScanFilter> btFilter = new ArrayList<BluetoothScanFilter>();
        UUID[] ServiceUUIDs = {FTBleKeyUUIDs.ICBC_SERVICE};

        BluetoothScanFilter mFTBluetoothScanFilter =
                new BluetoothScanFilter.Builder()
                        .setServiceUuids(ServiceUUIDs)
                        .build();

        btFilter.add(mFTBluetoothScanFilter);

        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext, mBtDeviceType,
                scanTimeout,
                btFilter,
                new IBluetoothScanCallback() {
                    @Override
                    public void onScanStarted() {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_START, "", "");
                    }

                    @Override
                    public void onScanDevice(BaseBluetoothDevice baseDevice) {
                        if (baseDevice == null) {
                            return;
                        }
                        // A new MAC is stored and always reported, while a MAC already in the map
                        // is reported again only when repeatable is true. Example: one key
                        // advertising three times gives three SCAN_ING calls with repeatable and
                        // one without.
                        String mac = baseDevice.getBluetoothDevice().getAddress();
                        if (scanedDevMap != null && scanedDevMap.containsKey(mac)) {
                            if (repeatable)
                                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                        } else {
                            scanedDevMap.put(mac, baseDevice);
                            FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                        }
                    }

                    @Override
                    public void onScanStopped() {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_STOP, "", "");
                    }
                });
        return re.getValue();
    }

    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    /**
     * Connects to a MAC seen by the latest scan and blocks until the attempt ends. On success
     * handler[0] holds the handle that the other calls take. The callback runs on another thread
     * and sets connectResult, while the wait below holds the monitor of the scanned device object.
     */
    public int ftBTKeyComm_Connect(final String mac, final int[] handler, int timeout) {
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        Log.e("线程ID", "ID:" + Thread.currentThread().getId());
        // What this attempt returns when the wait ends with no callback, not an earlier result.
        connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT;
        BluetoothErrCode re = baseBluetoothDevice.connect(mContext, new IBluetoothConnCallback() {
            @Override
            public void onBtConnectionStateChanged(final BaseBluetoothDevice baseDevice,
                                                   BluetoothConnState btState,
                                                   BluetoothDisConnReason btDisconnectReason) {
                Log.e("线程ID - 1", "ID:" + Thread.currentThread().getId());
                if (baseDevice == null || baseDevice.getBluetoothDevice() == null) {
                    return;
                }
                // CONNECTED stores the handle and marks success, then runs bonding on a new thread
                // so that this callback can return. That thread's notify is what ends a successful
                // Connect wait, and a failed bond first changes the result to BOND_FAILED.
                switch (btState) {
                    case STATE_CONNECTING:
                        Log.e(TAG, "STATE_CONNECTING");
                        break;
                    case STATE_CONNECTED:
                        reConnectTimes = RECONNECT_TIMES;              // 重置重连次数
                        // The handle is the device object's hashCode, the same key used in
                        // connectedDevMap.
                        handler[0] = baseDevice.hashCode();
                        if (connectedDevMap != null) {
                            connectedDevMap.put(baseDevice.hashCode(), baseDevice);
                        }
                        connectResult = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                        // findUUID gates every later LE send in sendDataAsync. It is static, so it
                        // is shared by all instances, and a disconnect seen by any instance clears
                        // it for all of them. Only an LE key has GATT services.
                        findUUID = baseDevice instanceof LeBluetoothDevice
                                && FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice) baseDevice).getGattService());
                        // 开启新线程，等待配对返回
                        // 注意，有没有可能配对请求还没返回，就进入了 STATE_DISCONNECTED 状态
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 检查权限配对
                                if (!checkBlePermission(baseDevice.getBluetoothDevice())) {
                                    // When bonding succeeds connectResult stays SUCCESS, so
                                    // Connect reports success only once the bond check has ended.
                                    connectResult = FTBtKeyErrCode.FT_BTkey_BOND_FAILED;
                                }
                                Log.e(TAG, "完成配对");
                                // Locks the scanned device object, which is the monitor Connect
                                // waits on.
                                synchronized (baseBluetoothDevice) {
                                    baseBluetoothDevice.notify();
                                }
                            }
                        }).start();
                        break;
                    case STATE_DISCONNECTING:
                        Log.e(TAG, "STATE_DISCONNECTING");
                        break;
                    case STATE_DISCONNECTED:
                        Log.e(TAG, "STATE_DISCONNECTED");
                        findUUID = false;
                        // On a break-off after a connection, the handle is dropped, the native
                        // layer is told, and a Connect still waiting returns CONNECTION_BROKEN.
                        if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) {
                            // 已经连接后发生的断开，执行回调函数
                            reConnectTimes = RECONNECT_TIMES;              // 重置重连次数
                            connectedDevMap.remove(Integer.valueOf(baseDevice.hashCode()));
                            connectResult = FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN;
                            FTBtKeyNativeApi.native_onConnectionBroken(baseDevice.hashCode(), baseDevice.getDeviceName(),
                                    baseDevice.getBluetoothDevice().getAddress());
                            synchronized (baseDevice) {
                                baseDevice.notify();
                            }
                        } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {
                            // Retries with this same callback while budget remains; a retry that
                            // fails to start ends the attempt at once. With RECONNECT_TIMES 2, the
                            // first failure retries and leaves 1, the second retries and leaves 0,
                            // and the third reports CONNECT_FAILED, so there are at most three
                            // attempts in all.
                            if (reConnectTimes <= 0 || baseDevice.connect(mContext, this) != BluetoothErrCode.FT_SUCCESS) {
                                // 重连次数用完 或者 重连操作返回失败
                                reConnectTimes = RECONNECT_TIMES;              // 重置重连次数
                                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                                synchronized (baseDevice) {
                                    baseDevice.notify();
                                }
                                return;
                            }
                            reConnectTimes--;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // A connect that fails to start returns at once, mapped to FTBtKeyErrCode, without
        // waiting.
        if (re != BluetoothErrCode.FT_SUCCESS) {
            BtLog.d(TAG, ">>> 1");
            return FTBtKeyErrCode.mapErrorCode(re.getValue()).getValue();
        }
        // The wait ends on a notify or when timeout ms elapse, whichever comes first. The result
        // is whatever connectResult holds at that moment, CONNECT_TIMEOUT if no callback set it. By Java rules, timeout 0 waits until
        // notified and a negative timeout throws IllegalArgumentException.
        synchronized (baseBluetoothDevice) {
            try {
                BtLog.d(TAG, ">>> 2");
                baseBluetoothDevice.wait(timeout);
                BtLog.d(TAG, ">>> 3");
            } catch (InterruptedException e1) {
                BtLog.e(TAG, e1.toString(), e1);
                // An interrupted wait disconnects the key and reports CONNECT_FAILED.
                baseBluetoothDevice.disconnect();
                BtLog.d(TAG, ">>> 4");
                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
            }
        }
        BtLog.d(TAG, ">>> 5 : " + connectResult.getValue());
        // Read once into a local, so the value tested and the value returned are the same even if
        // a callback writes connectResult in the meantime.
        FTBtKeyErrCode result = connectResult;
        if (result == FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT) {
            // The attempt is given up, as ftBTKeyComm_CancelConnect does.
            reConnectTimes = 0;
            baseBluetoothDevice.disconnect();
        }
        return result.getValue();
    }

    /**
     * Ends a pending Connect wait early and disconnects the key, with the budget at 0 so that a
     * CONNECT_FAIL callback does not retry. The notify comes before any result is set, so the
     * woken Connect returns whatever the callbacks last wrote, CONNECT_TIMEOUT if none did, and in
     * that case disconnects once more itself. It returns success whenever the MAC is in the scan
     * map, connected or not.
     */
    public int ftBTKeyComm_CancelConnect(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        synchronized (baseBluetoothDevice) {
            baseBluetoothDevice.notify();
        }
        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * Takes the handle from Connect, and an empty map or an unknown handle gives NOT_CONNECTED.
     * The map entry is not removed here; the DISCONNECT callback removes it when it arrives.
     */
    public int ftBTKeyComm_Disconnect(int devHandler) {
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }

        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * Unlike Initialize, it uses the context passed in and also requires BLE support, turning a
     * passing environment check into FT_BLE_NOT_SUPPORT before the code is mapped.
     */
    public int ftBTKeyComm_CheckBtEnv(Context context) {
        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if (errcode == BluetoothErrCode.FT_SUCCESS && !BluetoothUtil.isSystemSupportBLE(context)) {
            errcode = BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        if (errcode != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
        }
        if (!BluetoothPermissionsUtil.checkLocationPermissions(context))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * True only when the handle is in connectedDevMap and the device still reports
     * STATE_CONNECTED, so an entry whose device has left that state reads as not connected.
     */
    public boolean ftBTKeyComm_IsConnected(int devHandler) {
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return false;
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return false;
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        return baseBluetoothDevice != null && baseBluetoothDevice.getState() == BluetoothConnState.STATE_CONNECTED;
    }

    /**
     * Sends without waiting for a reply. Replies go to a new FTBtKeyRecvDataCallback, and the
     * value returned only tells whether the send started.
     */
    public int ftBTKeyComm_SendAndRecvAsync(int devHandler, byte[] sendData,
                                            int sendDataLen) {
        BtLog.e(TAG,"ftBTKeyComm_SendAndRecvAsync");
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvDataCallback);

        return ret.getValue();
    }

    /**
     * Sends, then blocks on the helper for up to timeout ms waiting for the reply. recvData must
     * be at least as long as the reply, and recvDataLen[0] gets the reply's length on success.
     */
    public int ftBTKeyComm_SendAndRecvSync(int devHandler, byte[] sendData,
                                           int sendDataLen, byte[] recvData, int[] recvDataLen,
                                           int timeout) {
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }
        // Example: a timeout of 0 or -5 becomes 2000 ms.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MS;
        }

        FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvSyncHelper);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            return ret.getValue();
        }

        try {
            FTBtKeyRecvSyncHelper.RecvData mRecvData = mBtKeyRecvSyncHelper.get(timeout, TimeUnit.MILLISECONDS);
            // A result other than success from the helper is returned as it stands, and recvData
            // is left untouched.
            FTBtKeyErrCode reCode = mRecvData.getResultCode();
            if (reCode == FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                // Example: a 64-byte reply into a 32-byte buffer gives RECV_BUF_SMALL and copies
                // nothing.
                if (recvData.length < mRecvData.getResultLength()) {
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();
                }
                System.arraycopy(mRecvData.getResultData(), 0, recvData, 0, mRecvData.getResultLength());
                recvDataLen[0] = mRecvData.getResultLength();
            }
            return reCode.getValue();
        } catch (InterruptedException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
        } catch (ExecutionException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
        } catch (TimeoutException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT.getValue();
        } finally {
            // Runs on every way out once the send has started: success, error, interrupt or
            // timeout.
            baseBluetoothDevice.stopRecvData();
        }
    }

    /**
     * Synchronized on the instance, so only one send runs at a time. An LE key needs the UUIDs
     * found at connect, tracked by findUUID, and is given the service, write and notify UUIDs from
     * FTBleKeyUUIDs with package size 20. A classic key gets no UUIDs and package size 1024, and
     * the device's result is mapped to FTBtKeyErrCode.
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice, byte[] sendData,
                                                      int sendDataLen, IBluetoothRecvCallback dataAvailableListener) {
        LeBluetoothCommUuids mLeBluetoothCommUuids = null;
        int packageSize;
        if (baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            if (!findUUID) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
            mLeBluetoothCommUuids = new LeBluetoothCommUuids(
                    FTBleKeyUUIDs.serviceUUID, null, FTBleKeyUUIDs.serviceUUID,
                    FTBleKeyUUIDs.writeCharUUID, null, FTBleKeyUUIDs.notifyCharUUID,
                    FTBleKeyUUIDs.notifyDescUUID
            );
            packageSize = BLE_PACKAGE_SIZE;
        } else {
            packageSize = CLASSIC_BUFFER_SIZE;
        }

        BluetoothErrCode ret = baseBluetoothDevice.communicate(sendData, sendDataLen, dataAvailableListener, packageSize,
                mLeBluetoothCommUuids);
        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    /**
     * The monitor that the bond callbacks notify and checkBlePermission waits on.
     */
    private Object mBondLock = new Object();

    /**
     * 检查并尝试配对 BLE
     *
     * @return true: 配对成功
     */
    private synchronized boolean checkBlePermission(BluetoothDevice device) {
        // Runs on the bonding thread started by the CONNECTED callback and blocks that thread
        // until a bond result arrives. Because it is synchronized, it shares the instance lock
        // with sendDataAsync, so a send waits while bonding is pending.
        final AtomicBoolean hasError = new AtomicBoolean(false);
        // Set with the result under mBondLock, so a result that comes before the wait starts is
        // not lost.
        final AtomicBoolean bondEnded = new AtomicBoolean(false);
        // Time limit in ms handed to BluetoothPermissionEnable (30000 ms is 30 s). The wait loop
        // below has no limit of its own and ends only on a callback or an interrupt.
        int TIME_OUT = 30000;
        BluetoothPermissionEnable permissionEnable = new BluetoothPermissionEnable(mContext.getApplicationContext(), TIME_OUT, new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
            @Override
            public void onEnableSuccess() {
                BtLog.i(TAG, "bond success");
                synchronized (mBondLock) {
                    bondEnded.set(true);
                    mBondLock.notify();
                }
            }

            @Override
            public void onEnableFail() {
                BtLog.e(TAG, "bond fail");
                // hasError is set before bondEnded, so the waiter that sees bondEnded also sees
                // the failure.
                hasError.set(true);
                synchronized (mBondLock) {
                    bondEnded.set(true);
                    mBondLock.notify();
                }
            }
        });
        permissionEnable.registerReceiver();
        // A bonded device is not paired again, also a classic key, which getBleBondState
        // (GATT-connected devices only) does not see.
        if (!permissionEnable.getBleBondState(device.getAddress())
                && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.e(TAG, "未配对");
            permissionEnable.createBond(device.getAddress());
            try {
                synchronized (mBondLock) {
                    // The loop checks bondEnded again after each wakeup, so a spurious wakeup does
                    // not end the wait early.
                    while (!bondEnded.get()) {
                        mBondLock.wait();
                    }
                }
            } catch (InterruptedException e1) {
                // An interrupt leaves the loop, and the result then rests on hasError, which is
                // true only if a failure callback has already run.
                e1.printStackTrace();
            }
            if (hasError.get()) {
                permissionEnable.unregisterReceiver();
                return false;
            }
        }
        // The receiver is unregistered on both return paths, the failure return above and this
        // one.
        permissionEnable.unregisterReceiver();
        return true;
    }

    /**
     * Returns the fixed SDK_VERSION string.
     */
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }
}
