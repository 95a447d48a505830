/*
 * Wraps a Bluetooth SDK to find, connect, bond with and exchange data with a key device over
 * classic or LE Bluetooth, as a singleton from getInstance. ftBTKeyComm_Initialize must run first:
 * it creates the three device maps the other calls read. A scan fills ScanedDevMap, Connect takes
 * its SDK device from there, and bluetoothConnCallback moves a device into connectedDevMap only
 * after checkBlePermission confirms bonding. The send methods accept only devices in
 * connectedDevMap. The shared schedule field is the token for every pending timeout: each task
 * records the value current when it was built, acts only if it still matches, and callbacks clear
 * it to disarm the task.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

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
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothSwitch;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FTBluetoothJKey implements IFTBluetoothKeyInterface {
    private final static String TAG = "FTBluetoothJKey";
    private final static String SDK_VERSION = "2.0.18.1016";
    private final int MANUF_ID = 28169;
    private BluetoothStateReceiver btStateChangedReceiver;
    private IFTConnectEventCallback mFTConnectEventCallback;
    private IFTRecvDataEventCallback mFTRecvDataEventCallback;
    /**
     * Monitor for the bond wait in checkBlePermission; only the bond callbacks notify it, always
     * under the lock together with setting the ended flag.
     */
    private Object mBondLock = new Object();
    /**
     * The callback of the bond wait in progress in checkBlePermission, which
     * ftBTKeyComm_SetBondResult ends; null while none is pending.
     */
    private volatile BluetoothPermissionEnable.BlehPermissionEnableCallback mBondCallback;
    /**
     * Reply wait used by ftBTKeyComm_SendAndRecvSync when the caller passes zero or a negative
     * timeout.
     */
    private final static int DEFAULT_TIMEOUT_MILLISECONDS = 2000;
    /**
     * Chunk size handed to communicate for LE devices; classic devices get CLASSIC_BUFFER_SIZE
     * instead.
     */
    private final static int BLE_PACKAGE_SIZE = 20;
    private final static int CLASSIC_BUFFER_SIZE = 1024;
    public static final int FT_COMMTYPE_BT3 = 0x03;//经典蓝牙
    public static final int FT_COMMTYPE_BT4 = 0x04;//低功耗蓝牙
    /**
     * Static, and replaced by every getInstance call, so the latest caller's context is the one
     * used for receivers and connects; ftBTKeyComm_Finalize sets it to null.
     */
    private static Context mContext;
    private static FTBluetoothJKey mFTBluetoothJKey;
    /**
     * Set from the GATT UUID match on STATE_CONNECTED and cleared on STATE_DISCONNECTED; while
     * false, sendDataAsync refuses every LE exchange with MATCH_UUID_FAIL.
     */
    private static boolean findUUID = false;
    private static BaseBluetoothDevice connectedDevice = null;
    /**
     * Written by the ftBTKeyComm_ConnectDirectly scan callback when the MAC matches and read when
     * that scan stops.
     */
    private FTBluetoothDevice targetDevice = null;
    /**
     * Concurrent because scan callbacks insert into it while other threads read it; Connect, the
     * reconnect path and both timeout tasks look devices up here.
     */
    private Map<FTBluetoothDevice, BaseBluetoothDevice> ScanedDevMap;
    /**
     * Holds only devices that passed the bond check; kept paired with reverseConnectedDevMap so a
     * disconnect callback that knows only the SDK device can remove the entry.
     */
    private HashMap<FTBluetoothDevice, BaseBluetoothDevice> connectedDevMap;//value为获取的设备
    private HashMap<BaseBluetoothDevice, FTBluetoothDevice> reverseConnectedDevMap;//value为返回的设备

    /**
     * Non-null from a successful bonded connect until a normal disconnect; while set,
     * ftBTKeyComm_Connect refuses a second connect.
     */
    private FTBluetoothDevice cDevice = null;
    /**
     * Timeout token: ftBTKeyComm_Connect and ftBTKeyComm_SendAndRecvAsync each put a fresh
     * executor here, so a newer call also disarms an older pending task.
     */
    private ScheduledExecutorService schedule = new ScheduledThreadPoolExecutor(1);
    /**
     * Raised by ConnectTimeoutTask just before it disconnects, so the next DISCONNECT callback
     * reports CONNECT_TIMEOUT instead of a disconnect; that callback lowers it again.
     */
    private boolean isConnectTimeOut = false;
    /**
     * Retries left after a CONNECT_FAIL; 2 allows up to three connect attempts in all. Disconnect
     * and Finalize set it to 0 so no retry follows them.
     */
    private int reConnectTimes = 2;
    /**
     * The wrapper being connected; state callbacks report this object rather than building one
     * from the SDK device.
     */
    private FTBluetoothDevice connectDevice = null;
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

    private FTBluetoothJKey(Context context) {
        mContext = context;
    }

    /**
     * Only the first call, or the first after ftBTKeyComm_Finalize cleared the instance,
     * constructs; later calls keep the instance and only swap the context.
     */
    public static FTBluetoothJKey getInstance(Context context) {
        if (mFTBluetoothJKey == null) {
            mFTBluetoothJKey = new FTBluetoothJKey(context);
        } else {
            mContext = context;
        }
        return mFTBluetoothJKey;
    }


    @Override
    public FTBtKeyErrCode ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "btCommInitialize enter");
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, mIntentFilter);
        ScanedDevMap = new ConcurrentHashMap<>();
        connectedDevMap = new HashMap<>();
        reverseConnectedDevMap = new HashMap<>();
        // 校验蓝牙可用性
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS) {
            // mapErrorCode turns the SDK's numeric error into the key's error enum; the other
            // methods return SDK results the same way.
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue());
        }
        //权限
        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE;

        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    @Override
    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "btCommFinalize enter");
        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }
        BluetoothScan.btCommstopScan();
        reConnectTimes = 0;
        // 断开所有已连接的设备
        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
            for (BaseBluetoothDevice baseDevice : connectedDevMap.values()) {
                if (baseDevice != null)
                    baseDevice.disconnect();
            }
        }
        if (ScanedDevMap != null) {
            ScanedDevMap.clear();
        }
        if (connectedDevMap != null) {
            connectedDevMap.clear();
        }
        if (reverseConnectedDevMap != null) {
            reverseConnectedDevMap.clear();
        }
        mFTBluetoothJKey = null;
        mContext = null;

    }


    @Override
    public FTBtKeyErrCode ftBTKeyComm_StartScan(int btDevType, int scanTimeout, final IFTScanCallback btScanCallback) {

        // 蓝牙可用性检查
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS)
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue());

        // 设备类型
        BluetoothDeviceType mFTBtDeviceType;
        if (btDevType == FT_COMMTYPE_BT3) {
            mFTBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (btDevType == FT_COMMTYPE_BT4) {
            mFTBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        // 验证扫描回调有效性
        if (btScanCallback == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        // The scan map, which the scan fills, comes from ftBTKeyComm_Initialize.
        if (ScanedDevMap == null)
            return FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

        // 超时时间
        if (scanTimeout <= 0) scanTimeout = 30;

        // Each scan starts empty, so only devices reported by the latest scan can be passed to
        // ftBTKeyComm_Connect.
        if (ScanedDevMap != null)
            ScanedDevMap.clear();

        List<BluetoothScanFilter> btFilter = new ArrayList<>();
        UUID[] ServiceUuids1 = new UUID[]{FTBleKeyUUIDs.NEW_C3_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter1 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids1).build();
        UUID[] ServiceUuids2 = new UUID[]{FTBleKeyUUIDs.C4_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter2 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids2).build();
        UUID[] ServiceUuids3 = new UUID[]{FTBleKeyUUIDs.ICBC_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter3 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids3).build();
        BluetoothScanFilter mFTBluetoothScanFilter4 = new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").build();
        btFilter.add(mFTBluetoothScanFilter1);
        btFilter.add(mFTBluetoothScanFilter2);
        btFilter.add(mFTBluetoothScanFilter3);
        btFilter.add(mFTBluetoothScanFilter4);
        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext, mFTBtDeviceType, scanTimeout, btFilter, new IBluetoothScanCallback() {
            @Override
            public void onScanStarted() {
                btScanCallback.onScanStarted();
            }

            @Override
            public void onScanDevice(BaseBluetoothDevice baseDevice) {
                // Wraps each SDK device and forwards only its first sighting; a repeat is detected
                // by containsKey, so it depends on how FTBluetoothDevice defines equality.
                if (baseDevice != null) {
                    FTBluetoothDevice ftBluetoothDevice = new FTBluetoothDevice.Builder(baseDevice.getBluetoothDevice()).build();
                    // 防止重复计数写入列表
                    if (ScanedDevMap != null && ScanedDevMap.containsKey(ftBluetoothDevice))
                        return;

                    ScanedDevMap.put(ftBluetoothDevice, baseDevice);
                    btScanCallback.onScanDevice(ftBluetoothDevice);
                }
            }

            @Override
            public void onScanStopped() {
                btScanCallback.onScanStopped();
            }
        });
        // Reports only whether the scan started; devices and the stop arrive later through the
        // callback.
        return FTBtKeyErrCode.mapErrorCode(re.getValue());
    }


    @Override
    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice btDevice, int connectTimeout, IFTConnectEventCallback btConnectEventCallback) {
        if (btDevice == null || btConnectEventCallback == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        if (ScanedDevMap == null || ScanedDevMap.isEmpty())
            return FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED;

        BaseBluetoothDevice baseBluetoothDevice = ScanedDevMap.get(btDevice);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED;
        if (cDevice != null)
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;

        if (connectTimeout <= 0) connectTimeout = 30;
        // Stored before connect so any state callback raised by connect already reports this
        // device to this callback.
        mFTConnectEventCallback = btConnectEventCallback;
        connectDevice = btDevice;

        BluetoothErrCode re = baseBluetoothDevice.connect(mContext, bluetoothConnCallback);
        if (re == BluetoothErrCode.FT_SUCCESS) {
            // Assigned before the task is built, because the task records the current schedule as
            // its owner; no timer is armed when connect fails.
            schedule = new ScheduledThreadPoolExecutor(1);
            schedule.schedule(new ConnectTimeoutTask(), connectTimeout, TimeUnit.SECONDS);
            // The task still runs; then the executor's thread ends.
            schedule.shutdown();
        }
        return FTBtKeyErrCode.mapErrorCode(re.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int btDevType, final String mac, final int connectTimeout, final IFTConnectEventCallback btConnectEventCallback) {
        if (TextUtils.isEmpty(mac) || btConnectEventCallback == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;

        // connectTime is used only for the remaining-time math; the scan itself receives the raw
        // connectTimeout.
        final int connectTime = connectTimeout <= 0 ? 30 : connectTimeout;

        final long startScanTime = System.currentTimeMillis();
        targetDevice = null;
        FTBtKeyErrCode ret = ftBTKeyComm_StartScan(btDevType, connectTimeout, new IFTScanCallback() {
            public void onScanStarted() {
            }

            public void onScanDevice(FTBluetoothDevice device) {
                if (mac.equals(device.getBluetoothDevice().getAddress())) {
                    targetDevice = device;
                    // The connect is made from onScanStopped, not here, so the scan is over before
                    // connecting.
                    ftBTKeyComm_StopScan();
                }
            }

            public void onScanStopped() {
                if (targetDevice != null) {
                    // The cast applies to the elapsed milliseconds before the division:
                    // connectTime 30 with 12500 ms spent gives 30 - 12 = 18 seconds. A remainder
                    // of zero or less falls back to Connect's 30-second default.
                    int tmpConnectTime = connectTime - (int) (System.currentTimeMillis() - startScanTime) / 1000;
                    FTBtKeyErrCode r = ftBTKeyComm_Connect(targetDevice, tmpConnectTime, btConnectEventCallback);
                    if (r != FTBtKeyErrCode.FT_BTKey_SUCCESS)
                        btConnectEventCallback.onFTBtConnectFail(r);
                } else
                    btConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED);
            }
        });
        return ret;
    }


    @Override
    public FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice btDevice) {
        if (btDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        if (null == connectedDevMap || connectedDevMap.isEmpty())
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        if (!connectedDevMap.containsKey(btDevice))
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;

        // Zeroed so a CONNECT_FAIL reason from this disconnect does not trigger a reconnect.
        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();
        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }


    @Override
    public FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean autoEnableBt) {

        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if (errcode == BluetoothErrCode.FT_SUCCESS)
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue());

        if (errcode == BluetoothErrCode.FT_BT_NOT_ENABLED && autoEnableBt) {
            BluetoothSwitch mBluetoothSwitch = new BluetoothSwitch(mContext);
            mBluetoothSwitch.turnOnBt();
            // The result of turnOnBt is read from get(), and only a true result becomes success.
            errcode = mBluetoothSwitch.get() ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_ENABLE_BT_FAIL;
        }
        return FTBtKeyErrCode.mapErrorCode(errcode.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_IsConnected(FTBluetoothDevice btDevice) {
        if (btDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        if (null == connectedDevMap || connectedDevMap.isEmpty())
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        if (!connectedDevMap.containsKey(btDevice))
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        if (baseBluetoothDevice.getState() == BluetoothConnState.STATE_CONNECTED)
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        else
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
    }

    @Override
    public void ftBTKeyComm_SetBondResult(FTBluetoothDevice btDevice, boolean result, int bondNum) {
        // Copied into a local first, so a concurrent reset of the field to null between the check
        // and the call cannot cause a null dereference.
        BluetoothPermissionEnable.BlehPermissionEnableCallback bondCallback = mBondCallback;
        if (bondCallback == null) {
            return;
        }
        if (result) {
            bondCallback.onEnableSuccess();
        } else {
            bondCallback.onEnableFail();
        }
    }


    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen, int recvDataTimeout, IFTRecvDataEventCallback btRecvDataEventCallback) {

        if (btDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        if (null == connectedDevMap || connectedDevMap.isEmpty())
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        if (!connectedDevMap.containsKey(btDevice))
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;

        // The timeout is armed before sending and a reply disarms it, so onRecvFail never follows
        // a reply.
        mFTRecvDataEventCallback = btRecvDataEventCallback;
        // The new executor is stored before RecvDataTimeoutTask is built so the task's owner is
        // this executor.
        schedule = new ScheduledThreadPoolExecutor(1);
        schedule.schedule(new RecvDataTimeoutTask(), recvDataTimeout, TimeUnit.MILLISECONDS);
        schedule.shutdown();
        FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback() {
            @Override
            public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int dataLen) {
                // Clearing the shared token turns the pending RecvDataTimeoutTask into a no-op.
                schedule = null;
                super.onDataAvailable(device, data, dataLen);
            }
        };
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvDataCallback);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            // A failed send disarms the timer the same way, so the caller gets only the error
            // return.
            schedule = null;
        }
        return ret;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvSync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen, int timeout) {

        if (btDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        if (null == connectedDevMap || connectedDevMap.isEmpty())
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        if (!connectedDevMap.containsKey(btDevice))
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;

        if (timeout <= 0)
            timeout = DEFAULT_TIMEOUT_MILLISECONDS;

        FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvSyncHelper);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS)
            return ret;

        try {
            // The helper passed to sendDataAsync as the receive callback also acts as the future
            // that this get waits on.
            FTBtKeyRecvSyncHelper.RecvData mRecvData = mBtKeyRecvSyncHelper.get(timeout, TimeUnit.MILLISECONDS);
            FTBtKeyErrCode reCode = mRecvData.getResultCode();
            if (reCode != FTBtKeyErrCode.FT_BTKey_SUCCESS)
                return reCode;
            else {
                if (recvData.length >= mRecvData.getResultLength()) {
                    System.arraycopy(mRecvData.getResultData(), 0, recvData, 0, mRecvData.getResultLength());
                    recvDataLen[0] = mRecvData.getResultLength();
                } else {
                    return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL;
                }
                return reCode;
            }

        } catch (InterruptedException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
        } catch (ExecutionException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION;
        } catch (TimeoutException e) {
            BtLog.i(TAG, e.toString(), e);
            return FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT;
        } finally {
            // Runs on every path after a successful send, including timeouts, so the device stops
            // delivering data to this helper.
            baseBluetoothDevice.stopRecvData();
        }

    }


    @Override
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }

    /***
     * 单个设备数据交互
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice, byte[] sendData, int sendDataLen, IBluetoothRecvCallback dataAvailableListener) {

        LeBluetoothCommUuids mLeBluetoothCommUuids = null;
        int packageSize = CLASSIC_BUFFER_SIZE;

        if (baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            if (findUUID) {
                mLeBluetoothCommUuids = new LeBluetoothCommUuids(
                        FTBleKeyUUIDs.serviceUUID,
                        null,
                        FTBleKeyUUIDs.serviceUUID,
                        FTBleKeyUUIDs.writeCharUUID,
                        null,
                        FTBleKeyUUIDs.notifyCharUUID,
                        FTBleKeyUUIDs.notifyDescUUID);
                packageSize = BLE_PACKAGE_SIZE;
            } else {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }
        }

        BluetoothErrCode ret = baseBluetoothDevice.communicate(sendData, sendDataLen, dataAvailableListener, packageSize, mLeBluetoothCommUuids);

        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    /**
     * Returns true when the device is already bonded or the bond callback reports success, and
     * false when it reports failure. It blocks its thread for the whole bond, so it runs on its
     * own thread from the connect callback.
     */
    private synchronized boolean checkBlePermission(final BluetoothDevice device) {
        final AtomicBoolean hasError = new AtomicBoolean(false);
        // Set with the result under mBondLock, so a result that comes before the wait starts (a
        // createBond refused at once) is not lost.
        final AtomicBoolean bondEnded = new AtomicBoolean(false);
        // Passed to BluetoothPermissionEnable; the wait loop below has no time limit of its own
        // and ends only when a callback runs.
        int TIME_OUT = 30000;
        BluetoothPermissionEnable.BlehPermissionEnableCallback bondCallback = new BluetoothPermissionEnable.BlehPermissionEnableCallback() {
            @Override
            public void onEnableSuccess() {
                synchronized (mBondLock) {
                    bondEnded.set(true);
                    mBondLock.notify();
                }
            }

            @Override
            public void onEnableFail() {
                // Set before the notify, so the waiter sees the failure as soon as it wakes.
                hasError.set(true);
                synchronized (mBondLock) {
                    bondEnded.set(true);
                    mBondLock.notify();
                }
            }
        };
        BluetoothPermissionEnable permissionEnable = new BluetoothPermissionEnable(mContext.getApplicationContext(), TIME_OUT, bondCallback);
        permissionEnable.registerReceiver();

        // An already bonded key is not paired again, also a classic key, which getBleBondState
        // (GATT-connected devices only) does not see.
        if (!permissionEnable.getBleBondState(device.getAddress())
                && device.getBondState() != BluetoothDevice.BOND_BONDED) {
            BtLog.i("ft_log", "未配对");
            // Published before createBond so ftBTKeyComm_SetBondResult can end this wait; cleared
            // once the wait is over.
            mBondCallback = bondCallback;
            permissionEnable.createBond(device.getAddress());

            // An interrupt leaves the loop early; the result then follows hasError as it stands at
            // that moment.
            try {
                synchronized (mBondLock) {
                    while (!bondEnded.get()) {
                        mBondLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mBondCallback = null;

            if (hasError.get()) {
                // The receiver is unregistered on both return paths.
                permissionEnable.unregisterReceiver();
                return false;
            }
        }
        permissionEnable.unregisterReceiver();
        return true;
    }


    /***
     * 蓝牙连接回调
     */
    private final IBluetoothConnCallback bluetoothConnCallback = new IBluetoothConnCallback() {
        @Override
        public void onBtConnectionStateChanged(BaseBluetoothDevice baseDevice, BluetoothConnState btState, BluetoothDisConnReason btDisconnectReason) {
            if (baseDevice != null && baseDevice.getBluetoothDevice() != null) {
                switch (btState) {
                    case STATE_CONNECTING:
                        if (mFTConnectEventCallback != null)
                            mFTConnectEventCallback.onFTBtConnecting(connectDevice);
                        break;
                    case STATE_CONNECTED:
                        // Disarms the pending ConnectTimeoutTask.
                        schedule = null;
                        // Only an LE key has GATT services. The matched UUIDs decide whether later LE
                        // exchanges are allowed.
                        findUUID = baseDevice instanceof LeBluetoothDevice
                                && FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice) baseDevice).getGattService());
                        if (mFTConnectEventCallback != null) {
                            // Bonding blocks, so it runs on a new thread. Until it succeeds the
                            // device is not in connectedDevMap, and the send methods report
                            // NOT_CONNECTED.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!checkBlePermission(baseDevice.getBluetoothDevice())) {
                                        mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_BOND_FAILED);
                                    } else {
                                        cDevice = connectDevice;
                                        connectedDevMap.put(connectDevice, baseDevice);
                                        reverseConnectedDevMap.put(baseDevice, connectDevice);
                                        mFTConnectEventCallback.onFTBtConnected(connectDevice);
                                    }
                                }
                            }).start();
                        }
                        // Restores the retry budget for the next failed connect.
                        reConnectTimes = 2;
                        break;
                    case STATE_DISCONNECTED:
                        // LE exchanges stay refused until the next connect matches the UUIDs
                        // again.
                        findUUID = false;
                        if (mFTConnectEventCallback != null) {
                            if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) {
                                // A disconnect forced by ConnectTimeoutTask is reported as a
                                // connect timeout, not as onFTBtDisconnected.
                                if (isConnectTimeOut) {
                                    mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT);
                                    isConnectTimeOut = false;
                                } else {
                                    cDevice = null;
                                    // The reverse map gives the wrapper for this SDK device, and
                                    // that wrapper is the key removed from connectedDevMap, so
                                    // both maps shrink together.
                                    connectedDevMap.remove(reverseConnectedDevMap.remove(baseDevice));
                                    mFTConnectEventCallback.onFTBtDisconnected(connectDevice);
                                }
                            } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {
                                BtLog.i("ft_log", "CONNECT_FAIL");
                                // Each failure spends one retry and reconnects the same scanned
                                // device. The early return keeps connectDevice and the original
                                // timer, so all retries share one connect timeout; with 2 retries
                                // the third failure is reported as CONNECT_FAILED.
                                if (connectDevice != null && reConnectTimes > 0) {
                                    BtLog.i("ft_log", "RECONNECT");
                                    reConnectTimes--;
                                    BaseBluetoothDevice baseBluetoothDevice = ScanedDevMap.get(connectDevice);
                                    if (baseBluetoothDevice != null) {
                                        baseBluetoothDevice.connect(mContext, bluetoothConnCallback);
                                        return;
                                    }
                                }
                                // Disarms the connect timeout before the failure is reported.
                                schedule = null;
                                mFTConnectEventCallback.onFTBtConnectFail(FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED);
                            }
                            // Reached after every disconnect report, including a timeout, so the
                            // next connect starts with no target and a full retry budget.
                            connectDevice = null;
                            reConnectTimes = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Runs once, after the connect timeout, and only while its connect is still pending (the
     * connection callbacks clear schedule when it ends). It sets the timeout flag before
     * disconnecting the connecting device, so the resulting STATE_DISCONNECTED callback reports
     * CONNECT_TIMEOUT.
     */
    class ConnectTimeoutTask extends TimerTask {//连接超时Task
        /**
         * Records schedule as it was at construction; a later connect or exchange replaces
         * schedule, and this task then does nothing.
         */
        private final ScheduledExecutorService owner = schedule;

        @Override
        public void run() {
            if (schedule == owner) {
                BtLog.i("ft_log", "连接超时");
                schedule = null;
                isConnectTimeOut = true;
                // The device to disconnect is found through connectDevice in ScanedDevMap, the map
                // the connect took it from.
                ScanedDevMap.get(connectDevice).disconnect();
            }
        }
    }

    /**
     * After recvDataTimeout milliseconds, unless a reply or a newer connect or exchange has
     * replaced the token, stops receiving on the device and reports RECV_DATA_TIMEOUT to the
     * stored receive callback.
     */
    class RecvDataTimeoutTask extends TimerTask {//接收数据超时Task
        private final ScheduledExecutorService owner = schedule;

        @Override
        public void run() {
            // Logged before the owner check, so it also appears when the task has been disarmed.
            BtLog.i("ft_log", "数据接收超时");
            if (schedule == owner) {
                schedule = null;
                // The device is found through connectDevice in ScanedDevMap, not from the
                // exchange's own arguments.
                ScanedDevMap.get(connectDevice).stopRecvData();
                mFTRecvDataEventCallback.onRecvFail(connectDevice, FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT);
            }
        }
    }
}
