/*
 * Wraps scanning for, connecting to and exchanging commands with a Bluetooth key, classic or LE,
 * behind int-returning calls whose events go out through FTBtKeyNativeApi. ftBTKeyComm_Initialize
 * registers a Bluetooth on/off receiver. ftBTKeyComm_StartScan fills scanedDevMap by MAC.
 * ftBTKeyComm_Connect looks a MAC up there and blocks on that device object's monitor until the
 * connection callback, the bonding thread, a timer or ftBTKeyComm_CancelConnect notifies it. A
 * connected device goes into connectedDevMap under its hashCode, which is the handle later send,
 * check and disconnect calls take. reConnectTimes, connectResult and the static findUUID are
 * written from callback, timer and bonding threads.
 */
package com.zenlevex.bluetooth.key.ckey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.HandlerThread;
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
    private static final String SDK_VERSION = "2.0.21.1022";
    private static final String TAG = "FTBluetoothKey";
    /**
     * Set by the constructor and nulled by ftBTKeyComm_Finalize. Scan, connect and bonding all
     * pass it to the Bluetooth layer.
     */
    private Context mContext;

    /**
     * Registered on the application context, not on mContext, so unregistering must also go
     * through getApplicationContext.
     */
    private BluetoothStateReceiver btStateChangedReceiver;
    /**
     * Used by ftBTKeyComm_SendAndRecvSync when the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT_MS = 2000;
    /**
     * packageSize handed to communicate: BLE_PACKAGE_SIZE for LE keys, CLASSIC_BUFFER_SIZE for
     * classic ones.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    private static final int CLASSIC_BUFFER_SIZE = 1024;

    /**
     * Devices seen by the latest scan, keyed by MAC address. Connect and CancelConnect accept only
     * MACs found here, and the stored object is also the monitor Connect waits on.
     */
    private Map<String, BaseBluetoothDevice> scanedDevMap = new ConcurrentHashMap<>();
    /**
     * Connected devices keyed by their hashCode, the same int written to the caller's handler[0].
     * Entries are added on STATE_CONNECTED and removed on a DISCONNECT-reason disconnect or by
     * Finalize.
     */
    private Map<Integer, BaseBluetoothDevice> connectedDevMap = new ConcurrentHashMap<>();


    /**
     * btDevType codes for ftBTKeyComm_StartScan: FT_COMMTYPE_BT3 selects classic, FT_COMMTYPE_BT4
     * selects LE, and any other value is a parameter error.
     */
    private static final int FT_COMMTYPE_BT3 = 0x03;
    private static final int FT_COMMTYPE_BT4 = 0x04;


    /**
     * Retry budget for a CONNECT_FAIL. Example with 1: the first failure sleeps 1 s, starts a new
     * connect and drops it to 0; a second failure sets CONNECT_FAILED, resets it to 1 and wakes
     * the caller. Disconnect, CancelConnect, Finalize and a timed-out Connect set it to 0 so no
     * retry follows.
     */
    private int reConnectTimes = 1;      //重连次数
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;     //连接结果

    private static boolean findUUID = false;   //匹配UUID结果


    /**
     * Only stores the context. The state receiver and counters are set up by
     * ftBTKeyComm_Initialize.
     */
    public FTBluetoothKey(Context context) {
        this.mContext = context;
    }

    /**
     * 提供扫描,连接,收发命令的上下文
     *
     * @return 返回FT_BTKey_SUCCESS的值
     */
    public int ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "ftBTKeyComm_Initialize enter");
        // Finalize drops the context, so a finalized instance cannot be initialized again.
        if (mContext == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A repeated Initialize first removes the receiver it registered before, so at most one
        // stays registered per instance.
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
        }
        btStateChangedReceiver = new BluetoothStateReceiver();         //监听蓝牙开关状态
        mContext.getApplicationContext()
            .registerReceiver(btStateChangedReceiver, mIntentFilter);

        reConnectTimes = 1;        //初始化连接状态和连接次数
        connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }


    /**
     * 取消扫描,断开蓝牙连接
     */
    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "ftBTKeyComm_Finalize enter");

        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }
        // Zeroed before the disconnects below, so a CONNECT_FAIL they cause takes the no-retry
        // branch instead of reconnecting.
        reConnectTimes = 0;
        BluetoothScan.btCommstopScan();
        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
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


    public int ftBTKeyComm_StartScan(int btDevType, boolean repeatable,
                                     int scanTimeout) {

        BtLog.i(TAG, "ftBTKeyComm_StartScan enter");
        // Checks run in order, and the first failure decides the result: adapter state (mapped
        // through mapErrorCode), then location permission, then the device type code.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if(eCode != BluetoothErrCode.FT_SUCCESS){
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext)){     //需要开启定位权限
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }

        BluetoothDeviceType mBtDeviceType;

        if (btDevType == FT_COMMTYPE_BT3) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (btDevType == FT_COMMTYPE_BT4) {
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // Cleared before each scan, so duplicate suppression starts fresh and Connect only finds
        // devices from this scan.
        if (scanedDevMap != null) {
            scanedDevMap.clear();
        }


        List<BluetoothScanFilter> btFilter = new ArrayList<>();

        // The scan filter carries both of these service UUIDs in one BluetoothScanFilter.
        UUID[] ServiceUUIDs = {FTBleKeyUUIDs.JUBITER_SERVICE, FTBleKeyUUIDs.JUBITER_G2_SERVICE};


        BluetoothScanFilter mFTBluetoothScanFilter = new BluetoothScanFilter.Builder()
            .setServiceUuids(ServiceUUIDs).build();

        btFilter.add(mFTBluetoothScanFilter);

        // Returns the BluetoothErrCode from btCommStartScan as its raw value, without
        // mapErrorCode. Devices and start/stop events arrive later through the callback.
        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext, mBtDeviceType, scanTimeout, btFilter,
            new IBluetoothScanCallback() {
                @Override
                public void onScanStarted() {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_START, "", "");
                }

                @Override
                public void onScanDevice(BaseBluetoothDevice baseDevice) {
                    // The first sighting of a MAC is stored and reported. Later sightings are
                    // reported again only when repeatable is true. For example, a key seen three
                    // times is reported once, or three times with repeatable.
                    if (baseDevice == null) {
                        return;
                    }
                    String mac = baseDevice.getBluetoothDevice().getAddress();
                    if (scanedDevMap != null && scanedDevMap.containsKey(mac)) {
                        if (repeatable) {
                                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                        }
                    } else {
                        // Keyed by address, the same string ftBTKeyComm_Connect and
                        // ftBTKeyComm_CancelConnect take.
                        scanedDevMap.put(mac, baseDevice);
                            FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                    }
                }

                @Override
                public void onScanStopped() {
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_STOP, "","");
                }
            });

        return re.getValue();
    }


    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    /**
     * 连接指定mac地址到设备
     *
     * @param mac    mac
     * @param handler  设备句柄
     * @param timeout  连接超时时间(毫秒)
     * @return 连接结果错误码
     */
    public int ftBTKeyComm_Connect(final String mac, final int[] handler, final int timeout) {
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // Only a device from the latest scan can be connected. Its object also serves as the
        // monitor for the wait below.
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        Log.e("线程ID", "ID:"+Thread.currentThread().getId());
        // Each attempt starts from no result, so an earlier connect's result is not returned.
        connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
        // The callback runs on another thread and may fire several times. Each branch that ends
        // the attempt writes connectResult and then notifies baseBluetoothDevice, which is what
        // releases the caller.
        BluetoothErrCode re =  baseBluetoothDevice.connect(mContext, new IBluetoothConnCallback() {

            @Override
            public void onBtConnectionStateChanged(final BaseBluetoothDevice baseDevice, BluetoothConnState btState,
                                                   BluetoothDisConnReason btDisconnectReason) {
                if (btState != null && btDisconnectReason != null) {
                    BtLog.d(TAG, "state: " + btState.name() + ", reason: " + btDisconnectReason.name());
                }
                if (baseDevice == null || baseDevice.getBluetoothDevice() == null) {
                    return;
                }

                // btState is used without a null check here, unlike in the logging above.
                switch (btState) {
                    case STATE_CONNECTING:                             //连接中
                        Log.e(TAG, "STATE_CONNECTING");
                        break;
                    case STATE_CONNECTED:                            //已连接
                        // A successful link restores the retry budget for later drops.
                        reConnectTimes = 1;
                        // The handle is written before the bonding thread notifies, so the caller
                        // sees it once it wakes. The same int keys connectedDevMap.
                        handler[0] = baseDevice.hashCode();
                        if (connectedDevMap != null) {
                            connectedDevMap.put(baseDevice.hashCode(), baseDevice);
                        }
                        connectResult = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                        // findUUID is static, so it is shared by all instances. It is set from the
                        // connected device's GATT services and cleared on any disconnect. While it
                        // is false, sendDataAsync refuses LE sends with FT_BTkey_MATCH_UUID_FAIL.
                        // Only an LE key has GATT services.
                        findUUID = baseDevice instanceof LeBluetoothDevice && FTBleKeyUUIDs.configUUIDs
                                (((LeBluetoothDevice) baseDevice).getGattService());         //匹配配置的uuid
                        // checkBlePermission can block until bonding ends, so it runs on its own
                        // thread and not on the callback thread. The caller is woken only from
                        // here, so a successful connect returns after bonding. connectResult stays
                        // SUCCESS unless bonding fails.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!checkBlePermission(baseDevice.getBluetoothDevice())) {        //检查配对
                                    connectResult = FTBtKeyErrCode.FT_BTkey_BOND_FAILED;
                                }
                                Log.d("fs", "check Ble permission finish");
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
                        findUUID = false;      //UUID匹配取消
                        // DISCONNECT is a drop of an established link. The device leaves
                        // connectedDevMap and the native side is told. The notify wakes a Connect
                        // still waiting on this device, and does nothing if none is waiting.
                        if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) {
                            reConnectTimes = 1;
                            connectedDevMap.remove(baseDevice.hashCode());  // 从Map里面移除已经断开的设备
                            connectResult = FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN;
                            FTBtKeyNativeApi.native_onConnectionBroken(baseDevice.hashCode(),
                                baseDevice.getDeviceName(), baseDevice.getBluetoothDevice().getAddress());           //调用connectionBroken回调

                            synchronized (baseBluetoothDevice) {
                                baseBluetoothDevice.notify();
                            }

                        } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {           //重连
                            // Sleeps 1 s on the callback thread before retrying, and reuses this
                            // same callback object for the new attempt.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            BtLog.d(TAG, ">>> 开始重连");

                            if (reConnectTimes > 0) {
                                BluetoothErrCode re = baseDevice.connect(mContext, this);
                                if (re == BluetoothErrCode.FT_SUCCESS) {
                                    reConnectTimes--;
                                } else {
                                    // A retry that cannot even be started ends the wait at once
                                    // with CONNECT_FAILED and restores the budget for the next
                                    // Connect.
                                    reConnectTimes = 1;
                                    connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;

                                    synchronized (baseBluetoothDevice) {
                                        baseBluetoothDevice.notify();
                                    }
                                }
                            } else {
                                // Budget spent, or zeroed by a cancel, disconnect or timeout: the
                                // attempt ends with CONNECT_FAILED.
                                reConnectTimes = 1;
                                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;

                                synchronized (baseBluetoothDevice) {
                                    baseBluetoothDevice.notify();
                                }
                            }
                        }

                        break;
                    default:
                        break;
                }
            }
        });

        // If the connect request itself is refused, the method returns without starting the timer
        // or waiting.
        if (re != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(re.getValue()).getValue();
        }


        // CountDownTimer needs a Looper, so it is built inside a HandlerThread's onLooperPrepared.
        // Its ticks then run there, not on the blocked caller. It is held in an array so the inner
        // class can assign it. It may still be null when the wait ends, hence the null check
        // before cancel. The thread is quit once the wait ends.
        final CountDownTimer[] timer = new CountDownTimer[1];
        HandlerThread timerThread = new HandlerThread("handlerThread") {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                // Counts down timeout milliseconds with 1000 ms ticks that only log. For example,
                // timeout 5000 gives about five ticks, then onFinish sets CONNECT_TIMEOUT and
                // wakes the caller. A timeout of zero or less finishes as soon as the timer
                // starts.
                timer[0] = new CountDownTimer(timeout, 1000) {

                    public void onTick(long millisUntilFinished) {
                        BtLog.d(TAG, "CountDownTimer onTick");
                    }

                    public void onFinish() {
                        BtLog.d(TAG, "CountDownTimer onFinish");
                        connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT;
                        synchronized (baseBluetoothDevice) {
                            baseBluetoothDevice.notify();
                        }

                    }
                };
                timer[0].start();
            }
        };
        timerThread.start();


        synchronized (baseBluetoothDevice) {
            try {
                // A single wait: the first notify from any source ends it, and whatever
                // connectResult holds at that moment is returned.
                baseBluetoothDevice.wait();
            } catch (InterruptedException e) {
                BtLog.e(TAG, e.toString(), e);
                // An interrupted caller gives up the attempt and reports CONNECT_FAILED.
                baseBluetoothDevice.disconnect();
                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
            }
        }

        if (timer[0] != null) {
            // Cancelled so a late onFinish cannot overwrite connectResult during a later Connect.
            timer[0].cancel();
        }
        timerThread.quit();
        // Read once into a local, because callback threads may still write connectResult after
        // this point.
        FTBtKeyErrCode result = connectResult;
        if (result == FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT) {
            // The attempt is given up, as ftBTKeyComm_CancelConnect does.
            reConnectTimes = 0;
            baseBluetoothDevice.disconnect();
        }
        return result.getValue();
    }



    public int ftBTKeyComm_CancelConnect(final String mac) {
        if (TextUtils.isEmpty(mac)) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // The same lookup Connect uses, so notify below reaches the object a blocked Connect waits
        // on. That Connect then returns the connectResult of that moment, OTHER_ERROR if no
        // callback has written one yet.
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(mac);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // 取消连接线程
        synchronized (baseBluetoothDevice) {
            baseBluetoothDevice.notify();
        }

        // Zeroed before disconnecting, so a CONNECT_FAIL from the aborted attempt does not start a
        // retry.
        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();

    }


    public int ftBTKeyComm_Disconnect(int devHandler) {
        // An empty map or an unknown handle both give NOT_CONNECTED.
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
        reConnectTimes = 0;             //主动断开连接
        // The entry leaves connectedDevMap later, in the connect callback on a DISCONNECT-reason
        // disconnect. SUCCESS here only means the disconnect was requested.
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }


    public int ftBTKeyComm_CheckBtEnv(Context context) {
        // Checks adapter state, then LE support, then location permission, and stops at the first
        // failure. Uses the context passed in, not mContext.
        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if(errcode == BluetoothErrCode.FT_SUCCESS){
            if (!BluetoothUtil.isSystemSupportBLE(context)) {
                return FTBtKeyErrCode.mapErrorCode(BluetoothErrCode.FT_BLE_NOT_SUPPORT.getValue()).getValue();
            }
        } else {
            // No adapter, or Bluetooth off.
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
        }
        if (!BluetoothPermissionsUtil.checkLocationPermissions(context)) {     //需要开启定位权限
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();
        }
        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }


    public boolean ftBTKeyComm_IsConnected(int devHandler) {
        // True only for a known handle whose device currently reports STATE_CONNECTED. A handle
        // still in the map while the link is down gives false.
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return false;
        }
        if (!connectedDevMap.containsKey(devHandler)) {
            return false;
        }

        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
        if (baseBluetoothDevice == null) {
            return false;
        }
        BluetoothConnState btState = baseBluetoothDevice.getState();
        return (btState == BluetoothConnState.STATE_CONNECTED);

    }


    public int ftBTKeyComm_SendAndRecvAsync(int devHandler, byte[] sendData,
                                            int sendDataLen) {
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

        // Only the send status is returned. Response data goes to FTBtKeyRecvDataCallback.
        FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvDataCallback);

        return ret.getValue();
    }


    public int ftBTKeyComm_SendAndRecvSync(int devHandler, byte[] sendData,
                                           int sendDataLen, byte[] recvData,
                                           int[] recvDataLen, int timeout) {
        FTBtKeyErrCode ret;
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

        // A timeout of zero or less becomes DEFAULT_TIMEOUT_MS (2000 ms).
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MS;
        }
        // The helper is both the receive callback and a future that get() waits on.
        FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
        ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvSyncHelper);
        // A failed send returns before any wait, so the finally block with stopRecvData is not
        // reached.
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            return ret.getValue();
        }
        FTBtKeyRecvSyncHelper.RecvData mRecvData;

        try {
            mRecvData = mBtKeyRecvSyncHelper.get(timeout, TimeUnit.MILLISECONDS);
            FTBtKeyErrCode reCode = mRecvData.getResultCode();
            if (reCode == FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                // The whole response must fit. For example, a 100-byte response with a 64-byte
                // recvData returns RECV_BUF_SMALL and copies nothing. recvDataLen is set only on
                // success.
                if (recvData.length < mRecvData.getResultLength()) {
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();
                }
                System.arraycopy(mRecvData.getResultData(), 0, recvData, 0,
                    mRecvData.getResultLength());
                recvDataLen[0] = mRecvData.getResultLength();
            }
            // A non-success result code from the helper is returned as is, with nothing copied.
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
            // Runs on every exit after a successful send, including timeout and a buffer that is
            // too small.
            baseBluetoothDevice.stopRecvData();
        }
    }


    /**
     * Synchronized on this, so sends from both public send calls run one at a time per instance.
     * The same monitor guards checkBlePermission, so a send waits while a bond check runs.
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice,
                                                      byte[] sendData, int sendDataLen,
                                                      IBluetoothRecvCallback dataAvailableListener) {
        BluetoothErrCode ret;
        int packageSize = 0;
        LeBluetoothCommUuids mLeBluetoothCommUuids = null;

        if (baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            packageSize = BLE_PACKAGE_SIZE;
            // LE sends need findUUID, set on connect when the GATT services matched the configured
            // UUIDs. It is cleared on any disconnect.
            if (!findUUID) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
            // Built from FTBleKeyUUIDs' static service, write and notify UUIDs, with the two null
            // slots left unset.
            mLeBluetoothCommUuids = new LeBluetoothCommUuids(
                FTBleKeyUUIDs.serviceUUID,
                null,
                FTBleKeyUUIDs.serviceUUID,
                FTBleKeyUUIDs.writeCharUUID,
                null,
                FTBleKeyUUIDs.notifyCharUUID,
                FTBleKeyUUIDs.notifyDescUUID);
        } else {
            packageSize = CLASSIC_BUFFER_SIZE;
        }
        ret = baseBluetoothDevice.communicate(sendData, sendDataLen,
            dataAvailableListener,
            packageSize, mLeBluetoothCommUuids);

        // The Bluetooth-layer code is turned into this API's code through mapErrorCode.
        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }


    /**
     * Lock for the bonding wait. It is separate from this, which the synchronized method already
     * holds.
     */
    private final Object mBondLock = new Object();

    private synchronized boolean checkBlePermission(BluetoothDevice device) {
        BtLog.i(TAG, "check bond state");
        BluetoothPermissionEnable permissionEnable;
        // Only the first onEnableFail counts. Later failure callbacks return at once.
        AtomicBoolean hasError = new AtomicBoolean(false);
        // Set with the result under mBondLock, so a result that comes before the wait starts (a
        // createBond refused at once) is not lost.
        AtomicBoolean bondEnded = new AtomicBoolean(false);
        // Passed to BluetoothPermissionEnable. The wait loop below has no timeout of its own and
        // ends only when a callback sets bondEnded or the thread is interrupted.
        int TIME_OUT = 30000;
        permissionEnable = new BluetoothPermissionEnable(mContext.getApplicationContext(), TIME_OUT, new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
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
                if (hasError.get()) {
                    return;
                }
                hasError.set(true);
                synchronized (mBondLock) {
                    bondEnded.set(true);
                    mBondLock.notify();
                }
            }
        });
        // Registered before createBond and unregistered after the wait, on both outcomes.
        permissionEnable.registerReceiver();
        // Bonding is started and waited for only when the device is not yet bonded. An already
        // bonded device returns true straight away, also a classic key, which getBleBondState
        // (GATT-connected devices only) does not see.
        if (!permissionEnable.getBleBondState(device.getAddress())
                && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.e(TAG, "未配对");
            permissionEnable.createBond(device.getAddress());
            try {
                synchronized (mBondLock) {
                    // The loop guards against a wake-up with no result set. An interrupt leaves it
                    // early, and the result then depends on hasError alone.
                    while (!bondEnded.get()) {
                        mBondLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        permissionEnable.unregisterReceiver();
        // False only when onEnableFail fired. An already-bonded device and an interrupted wait
        // with no failure both give true.
        if (hasError.get()) {
            return false;
        } else {
            return true;
        }
    }


    public String ftBTKeyComm_GetLibVersion() {
        // Returns a fixed string compiled into the class.
        return SDK_VERSION;
    }


}
