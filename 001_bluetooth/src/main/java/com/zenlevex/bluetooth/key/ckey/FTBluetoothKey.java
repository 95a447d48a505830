/*
 * Lets a native layer scan for, connect to and exchange data with Bluetooth keys, reporting scan
 * results and broken links through FTBtKeyNativeApi callbacks. Initialize registers a Bluetooth
 * state receiver and creates two maps: scanned devices keyed by MAC, and connected devices keyed
 * by the int handle given back to callers. Connect starts a connection on a scanned device, then
 * blocks on that device's monitor until the connection callback stores an outcome in connectResult
 * and notifies, or the timeout passes. Sending goes through sendDataAsync, which picks LE UUIDs
 * and packet size, makes sure the device is bonded, then calls communicate; the sync variant then
 * waits on a future-like helper for the reply. connectResult, reConnectTimes and findUUID are
 * written by callbacks and read by caller threads.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FTBluetoothKey {
    private static final String TAG = "FTBluetoothJKey";
    private static final String SDK_VERSION = "2.0.18.1016";
    private Context mContext;
    /**
     * Reply wait used by SendAndRecvSync when the caller passes zero or a negative timeout.
     */
    private static final int DEFAULT_TIMEOUT_MS = 2000;//ms
    /**
     * Static, so one flag serves every instance; it becomes true only when an LE device connects
     * and configUUIDs accepts its GATT services, it is cleared on any disconnect, and
     * sendDataAsync refuses LE sends while it is false.
     */
    private static boolean findUUID = false;
    /**
     * SPP一次最多收到1k数据   即1024字节
     */
    private static final int CLASSIC_BUFFER_SIZE = 1024;
    /**
     * BLE一次最多收到20字节
     */
    private static final int BLE_PACKAGE_SIZE = 20;

    /**
     * Filled during a scan and cleared when the next scan starts; Connect and CancelConnect only
     * find devices that are in here, so a key must be scanned before it can be connected.
     */
    private Map<String, BaseBluetoothDevice> scanedDevMap;
    /**
     * Keyed by the device's hashCode, the same int handed back as devHandler; entries are added on
     * STATE_CONNECTED and removed only when the callback reports a DISCONNECT reason.
     */
    private Map<Integer, BaseBluetoothDevice> connectedDevMap;
    private BluetoothStateReceiver btStateChangedReceiver;

    /**
     * The only eCommType values StartScan accepts; anything else returns FT_BTkey_PARA_ERR.
     */
    private static final int FT_COMMTYPE_BT3 = 3; //classic
    private static final int FT_COMMTYPE_BT4 = 4; //ble

    /**
     * Retries left after a CONNECT_FAIL. Example with 2: first failure reconnects and leaves 1,
     * second leaves 0, third reports CONNECT_FAILED and resets to 2. Cancel, Disconnect, Finalize
     * and a Connect timeout set it to 0 so a later CONNECT_FAIL ends instead of retrying.
     */
    private int reConnectTimes = 2; //重连次数
    private static final int RECONNECT_TIMES = 2; //重连次数

    /**
     * One field for all devices: the connection callback writes the outcome here and Connect reads
     * it after its wait ends.
     */
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
    /**
     * Monitor on which checkBlePermission waits for the bond callbacks.
     */
    private Object mBondLock = new Object();

    /**
     * Stores the context only; the device maps do not exist until ftBTKeyComm_Initialize runs.
     */
    public FTBluetoothKey(Context context) {
        mContext = context;
    }

    /**
     * 初始化的函数，在使用其他的接口前，必须先调用本函数，即使调用了本函数，在每次其他函数接口执行出错，最好都调用ftBTKeyComm_Initialize()进行重新初始化
     *
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_Initialize() {
        // The context, environment and permission checks come first, so a failed check leaves the
        // previous receiver and maps untouched.
        BtLog.i(TAG, "ftBTKeyComm_Initialize enter");
        // Finalize drops the context, so a finalized instance cannot be initialized again.
        if (mContext == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS) {
            // mapErrorCode turns the SDK's BluetoothErrCode value into the matching key error
            // code.
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        }
        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }
        //监听蓝牙状态
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A repeated Initialize unregisters the earlier receiver before registering a new one, so
        // only one stays registered.
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
        }
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, mIntentFilter);
        // Fresh maps replace any earlier ones; devices held in the old maps are not disconnected
        // by this step.
        scanedDevMap = new ConcurrentHashMap<>();
        connectedDevMap = new ConcurrentHashMap<>(10);
        // Retry budget and the last connect outcome start over for the new session.
        reConnectTimes = RECONNECT_TIMES;
        connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 本函数要在除Initialize函数外的其他函数接口调用结束后，最后调用此函数，用于释放资源，停止并断开已经连接或正在连接的蓝牙设备。
     */
    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "ftBTKeyComm_Finalize enter");
        // 注销蓝牙状态改变监听
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }
        // With no retries left, a CONNECT_FAIL that arrives while the devices below disconnect
        // reports failure instead of reconnecting.
        reConnectTimes = 0;
        BluetoothScan.btCommstopScan();
        //断开所有设备
        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
            // Disconnect callbacks may remove entries while this loop runs; ConcurrentHashMap
            // iteration tolerates concurrent changes.
            for (BaseBluetoothDevice baseDevice : connectedDevMap.values()) {
                if (baseDevice != null) {
                    baseDevice.disconnect();
                }
            }
        }
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }
        if (connectedDevMap != null) {
            connectedDevMap.clear();
        }
        mContext = null;
    }

    /**
     * 开始扫描蓝牙设备
     *
     * @param eCommType      3或者4 ，对应蓝牙扫描的类型。当时3时，扫描蓝牙2设备；当值是4时，扫描蓝牙4设备。
     * @param blnPermitRepet true表示连续返回相同设备，false表示相同设备只返回一次
     * @param lTimeout       扫描的超时时间；单位ms
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_StartScan(int eCommType, boolean blnPermitRepet, int lTimeout) {
        BtLog.i(TAG, "ftBTKeyComm_StartScan enter");
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        }
        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }

        BluetoothDeviceType mBtDeviceType;
        // 3 selects a classic scan and 4 an LE scan.
        if (eCommType == FT_COMMTYPE_BT3) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (eCommType == FT_COMMTYPE_BT4) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        // Each scan starts with an empty map, so a MAC found only in an earlier scan can no longer
        // be connected.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }

        //此处添加扫面过滤
        List<BluetoothScanFilter> btFilter = new ArrayList<>();
        // Only devices advertising FTBleKeyUUIDs.ICBC_SERVICE pass this filter; the same filter
        // list is passed for both scan types.
        UUID[] ServiceUUIDs = {FTBleKeyUUIDs.ICBC_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter = new BluetoothScanFilter.Builder().
                setServiceUuids(ServiceUUIDs).build();
        btFilter.add(mFTBluetoothScanFilter);
        // The returned code is the raw BluetoothErrCode value, not passed through mapErrorCode as
        // the earlier failures are.
        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext, mBtDeviceType, lTimeout, btFilter, new IBluetoothScanCallback() {
            @Override
            public void onScanStarted() {
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_START, null, null);
            }

            @Override
            public void onScanDevice(BaseBluetoothDevice baseDevice) {
                if (baseDevice == null) {
                    return;
                }
                String mac = baseDevice.getBluetoothDevice().getAddress();
                // A new MAC is stored and reported once; a MAC seen before is reported again only
                // when blnPermitRepet is true. Example: a key advertising three times gives three
                // SCAN_ING calls with true, one with false.
                if (scanedDevMap != null &&
                        scanedDevMap.containsKey(mac)) {
                    if (blnPermitRepet) {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                    }
                } else {
                    scanedDevMap.put(mac, baseDevice);
                    FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                }
            }

            @Override
            public void onScanStopped() {
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_STOP, null, null);
            }
        });
        return re.getValue();
    }

    /**
     * 停止蓝牙扫描
     */
    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    /**
     * 连接指定蓝牙
     * <p>
     * 功能概述：
     * 尝试蓝牙连接指定的蓝牙设备。
     *
     * @param mac                蓝牙mac地址
     * @param devHandler         连接成功后返回的蓝牙连接句柄
     * @param connectionTimeout: 连接超时(ms)
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_Connect(String mac, int[] devHandler, int connectionTimeout) {
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        // Only devices found by the current scan can be connected; an unknown MAC is a parameter
        // error.
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        Log.e("线程ID", "ID:" + Thread.currentThread().getId());
        // What this attempt returns when the wait ends with no callback, not an earlier result.
        connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT;
        // The callback may fire on another thread; it writes connectResult and notifies
        // baseDevice's monitor, which this thread waits on below.
        BluetoothErrCode re = baseBluetoothDevice.connect(mContext, new IBluetoothConnCallback() {
            @Override
            public void onBtConnectionStateChanged(BaseBluetoothDevice baseDevice, BluetoothConnState btState, BluetoothDisConnReason btDisconnectReason) {
                if (baseDevice == null || baseDevice.getBluetoothDevice() == null) {
                    return;
                }
                switch (btState) {
                    case STATE_CONNECTED:
                        reConnectTimes = RECONNECT_TIMES; //连接上时，使重连次数恢复上限
                        // The handle is the device's hashCode, which is also its key in
                        // connectedDevMap.
                        devHandler[0] = baseDevice.hashCode();
                        if (connectedDevMap != null) {
                            connectedDevMap.put(baseDevice.hashCode(), baseDevice);
                        }
                        connectResult = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                        //匹配UUID; only an LE key has GATT services
                        findUUID = baseDevice instanceof LeBluetoothDevice
                                && FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice) baseDevice).getGattService());
                        // Wakes the Connect call waiting on this device so it returns
                        // FT_BTKey_SUCCESS.
                        synchronized (baseDevice) {
                            baseDevice.notify();
                        }
                        break;
                    case STATE_DISCONNECTED:
                        Log.e(TAG, "STATE_DISCONNECTED");
                        // Cleared for every disconnect reason, so LE sends fail with
                        // MATCH_UUID_FAIL until a new connection matches the UUIDs again.
                        findUUID = false;
                        // DISCONNECT means an established link was lost: the handle is dropped,
                        // the native layer is told, and any waiting Connect returns
                        // CONNECTION_BROKEN.
                        if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) { //连接中断
                            reConnectTimes = RECONNECT_TIMES; //连接中断时，使重连次数恢复上限
                            connectedDevMap.remove(baseDevice.hashCode());
                            connectResult = FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN;
                            FTBtKeyNativeApi.native_onConnectionBroken(baseDevice.hashCode(),
                                    baseDevice.getDeviceName(), baseDevice.getBluetoothDevice().getAddress());
                            synchronized (baseDevice) {
                                baseDevice.notify();
                            }
                        } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {
                            // A retry passes this same callback, so its outcome comes back through
                            // this switch; the waiter is not woken while retrying, so all retries
                            // share the one connectionTimeout.
                            if (reConnectTimes > 0) {
                                final BluetoothErrCode reValue = baseDevice.connect(mContext, this);
                                if (reValue == BluetoothErrCode.FT_SUCCESS) {
                                    reConnectTimes--;
                                } else {
                                    reConnectTimes = RECONNECT_TIMES;
                                    // The retry could not even start, so the waiter is woken with
                                    // CONNECT_FAILED.
                                    connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                                    synchronized (baseDevice) {
                                        baseDevice.notify();
                                    }
                                }
                            } else {
                                reConnectTimes = RECONNECT_TIMES; //重连到上限，使重连次数恢复
                                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                                synchronized (baseDevice) {
                                    baseDevice.notify();
                                }
                            }
                        }
                        break;
                    case STATE_CONNECTING:
                        Log.e(TAG, "STATE_CONNECTING");
                        break;
                    case STATE_DISCONNECTING:
                        Log.e(TAG, "STATE_DISCONNECTING");
                        break;
                }
            }

        });
        if (re != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(re.getValue()).getValue();
        }
        // Returns when the callback notifies or after connectionTimeout ms; Object.wait(0) waits
        // until notified, and a negative value throws IllegalArgumentException. Example: with 5000
        // and no callback, connectResult still holds CONNECT_TIMEOUT set above.
        synchronized (baseBluetoothDevice) {
            try {
                baseBluetoothDevice.wait(connectionTimeout);
            } catch (InterruptedException e1) {
                BtLog.e(TAG, e1.toString(), e1);
                // An interrupted wait drops the pending connection and reports CONNECT_FAILED.
                baseBluetoothDevice.disconnect();
                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
            }
        }
        // Read once, since a late callback could still change connectResult after this point.
        FTBtKeyErrCode result = connectResult;
        if (result == FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT) {
            // The attempt is given up, as ftBTKeyComm_CancelConnect does.
            reConnectTimes = 0;
            baseBluetoothDevice.disconnect();
        }
        return result.getValue();
    }

    /**
     * 通过mac地址中断连接
     *
     * @param mac 蓝牙mac地址
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_CancelConnect(String mac) {
        // Like Connect, the MAC must be in the current scan results.
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        // Wakes a Connect thread waiting on this device; unless a callback set something else,
        // connectResult is still CONNECT_TIMEOUT, so that Connect also disconnects and returns
        // timeout.
        synchronized (baseBluetoothDevice) {
            baseBluetoothDevice.notify();
        }
        // Zero retries so the CONNECT_FAIL that may follow the disconnect is not answered with a
        // reconnect.
        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 断开连接已经连接成功的设备
     *
     * @param devHandler 连接成功后返回的蓝牙连接句柄
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_Disconnect(int devHandler) {
        // The handle must be one handed out by Connect and not yet removed by a DISCONNECT
        // callback.
        if (connectedDevMap != null &&
                connectedDevMap.isEmpty()) {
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
        // The map entry is not removed here; it is removed when the callback reports the
        // disconnect.
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * Uses the given context rather than mContext, so it works before Initialize and after
     * Finalize; unlike Initialize it also requires system BLE support.
     */
    public int ftBTKeyComm_CheckBtEnv(Context context) {
        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if (errcode != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
        }
        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            errcode = BluetoothErrCode.FT_BLE_NOT_SUPPORT;
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
        }
        if (!BluetoothPermissionsUtil.checkLocationPermissions(context)) {
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 测试设备是否连接，只针对已连接过的设备进行测试
     *
     * @param devHandler: 连接时返回的蓝牙连接句柄
     * @return true表示已连接；false未连接
     */
    public boolean ftBTKeyComm_IsConnected(int devHandler) {
        // True only when the handle is still in the map and the device reports STATE_CONNECTED.
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return false;
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return false;
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        return baseBluetoothDevice != null &&
                baseBluetoothDevice.getState() == BluetoothConnState.STATE_CONNECTED;
    }

    public int ftBTKeyComm_SendAndRecvAsync(int devHandler, byte[] sendDataBuffer, int sendDataLen) {
        BtLog.e(TAG, "ftBTKeyComm_SendAndRecvAsync");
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

        // A new receiver per call takes the reply; this method returns only the result of starting
        // the send.
        final FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendDataBuffer, sendDataLen,
                mBtKeyRecvDataCallback);
        return ret.getValue();
    }

    /**
     * 发送数据，等待读取回复数据
     *
     * @param devHandler         连接成功后返回的蓝牙连接句柄。
     * @param sendBuffer         发送的数据
     * @param sendBufferLength   发送数据长度
     * @param recvData           功能概述：读取回复数据
     * @param recvDataLength     功能概述：读取回复数据长度
     * @param dwResponseTimeOut: 超时时间(ms)
     * @return 错误代码
     * @apiNote 使用reference中Error code 处的错误码
     */
    public int ftBTKeyComm_SendAndRecvSync(int devHandler, byte[] sendBuffer, int sendBufferLength,
                                           byte[] recvData, int[] recvDataLength, int dwResponseTimeOut) {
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
        // Example: 0 or -1 becomes 2000 ms; 500 stays 500.
        dwResponseTimeOut = dwResponseTimeOut <= 0 ? DEFAULT_TIMEOUT_MS : dwResponseTimeOut;

        // The helper is both the receive callback and a future whose get blocks until the reply
        // arrives.
        final FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendBuffer, sendBufferLength,
                mBtKeyRecvSyncHelper);
        // If the send could not start there is no reply to wait for.
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS) { //同步开始发送时就出错，就返回
            return ret.getValue();
        }
        try {
            final FTBtKeyRecvSyncHelper.RecvData mRecvData = mBtKeyRecvSyncHelper.
                    get(dwResponseTimeOut, TimeUnit.MILLISECONDS);
            final FTBtKeyErrCode reCode = mRecvData.getResultCode();
            if (reCode == FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                // Example: a 300-byte reply and a 256-byte recvData return RECV_BUF_SMALL with
                // recvData and recvDataLength left unchanged.
                if (recvData.length < mRecvData.getResultLength()) {
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();
                }
                System.arraycopy(mRecvData.getResultData(), 0, recvData, 0,
                        mRecvData.getResultLength());
                recvDataLength[0] = mRecvData.getResultLength();
            }
            // A failure code carried by the reply is returned as is, without copying any data.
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
            // Runs on every exit, including timeout and a too-small buffer.
            baseBluetoothDevice.stopRecvData();
        }
    }

    /**
     * 发送数据，回复数据由dataAvailableListener接收
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice,
                                                      byte[] sendDataBuffer, int sendDataLen,
                                                      IBluetoothRecvCallback dataAvailableListener) {
        // Synchronized on this instance, so sends and the bonding checks they trigger run one at a
        // time.
        LeBluetoothCommUuids mLeBluetoothCommUuids = null;
        int packageSize;
        if (baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            // An LE key can only be written once its GATT services matched at connect time.
            if (!findUUID) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
            // The service and characteristic UUIDs are those FTBleKeyUUIDs holds from the
            // configUUIDs call at connect.
            mLeBluetoothCommUuids = new LeBluetoothCommUuids(FTBleKeyUUIDs.serviceUUID, null, FTBleKeyUUIDs.serviceUUID,
                    FTBleKeyUUIDs.writeCharUUID, null, FTBleKeyUUIDs.notifyCharUUID, FTBleKeyUUIDs.notifyDescUUID);
            // packageSize goes to communicate: 20 for LE, 1024 for classic.
            packageSize = BLE_PACKAGE_SIZE;
        } else {
            packageSize = CLASSIC_BUFFER_SIZE;
        }
        //验证配对
        if (!checkBlePermission(baseBluetoothDevice.getBluetoothDevice())) {
            return FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BOND_FAIL.getValue());
        }
        BluetoothErrCode ret = baseBluetoothDevice.communicate(sendDataBuffer, sendDataLen,
                dataAvailableListener, packageSize, mLeBluetoothCommUuids);
        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    /**
     * Runs inside sendDataAsync's lock, so at most one bond attempt per instance is pending at a
     * time.
     */
    private synchronized boolean checkBlePermission(BluetoothDevice device) {
        final AtomicBoolean hasError = new AtomicBoolean(false);
        // Set with the result under mBondLock, so a result that comes before the wait starts is
        // not lost.
        final AtomicBoolean bondEnded = new AtomicBoolean(false);
        // 30 s given to BluetoothPermissionEnable; the wait below has no timeout of its own and
        // ends only through a callback or an interrupt.
        final int TIME_OUT = 30 * 1000;

        final BluetoothPermissionEnable permissionEnable = new
                BluetoothPermissionEnable(mContext.getApplicationContext(), TIME_OUT, new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
                    @Override
                    public void onEnableSuccess() {
                        //配对成功
                        BtLog.i(TAG, "bond success");
                        synchronized (mBondLock) {
                            bondEnded.set(true);
                            mBondLock.notify();
                        }
                    }

                    @Override
                    public void onEnableFail() {
                        BtLog.e(TAG, "bond fail");
                        // Set before bondEnded, so a waiter that sees bondEnded true also sees the
                        // failure.
                        hasError.set(true);
                        synchronized (mBondLock) {
                            bondEnded.set(true);
                            mBondLock.notify();
                        }
                    }
                });
        // The receiver is registered before createBond so the bond result is not missed, and is
        // unregistered on each return path below.
        permissionEnable.registerReceiver();

        // A device that is already bonded skips createBond and the wait entirely, also a classic
        // key, which getBleBondState (GATT-connected devices only) does not see.
        if (!permissionEnable.getBleBondState(device.getAddress())
                && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.e(TAG, "未配对");
            permissionEnable.createBond(device.getAddress());
            try {
                synchronized (mBondLock) {
                    // Looping on bondEnded makes a spurious wakeup wait again.
                    while (!bondEnded.get()) {
                        mBondLock.wait();
                    }
                }
            } catch (InterruptedException e1) {
                // After an interrupt the result depends on hasError as it stands at that moment.
                e1.printStackTrace();
            }

            if (hasError.get()) {
                permissionEnable.unregisterReceiver();
                return false;
            }
        }
        permissionEnable.unregisterReceiver();
        return true;
    }

    /**
     * Returns the constant SDK_VERSION string.
     */
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }


}
