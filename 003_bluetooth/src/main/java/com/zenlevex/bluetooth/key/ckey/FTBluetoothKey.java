/*
 * Wraps a Bluetooth key transport for a native caller. Initialize checks the environment and
 * permissions, registers an adapter-state receiver and creates the two device maps. A scan fills
 * scanedDevMap by MAC address and reports each device through FTBtKeyNativeApi. Connect takes a
 * scanned address, starts the link and blocks on the device object's monitor until the connection
 * callback notifies or the timeout passes, then returns a handle kept in connectedDevMap. The send
 * methods look that handle up and go through sendDataAsync. The caller thread and the callbacks
 * share reConnectTimes and connectResult, and the required call order is Initialize, scan,
 * connect, send, then Finalize.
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

/**
 * Each instance keeps its own maps and counters, so a handle returned by one instance is only
 * found by that same instance.
 */
public class FTBluetoothKey {
    private static final String TAG = "FTBluetoothJKey";
    private static final String SDK_VERSION = "2.0.17.0824"; //SDK 版本号

    /**
     * Used by ftBTKeyComm_SendAndRecvSync when the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT_MS = 2000;

    /**
     * Passed to communicate as the package size for LE devices; classic devices get
     * CLASSIC_BUFFER_SIZE instead.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    private static final int CLASSIC_BUFFER_SIZE = 1024;

    /**
     * The only btDevType values ftBTKeyComm_StartScan accepts; any other value returns
     * FT_BTkey_PARA_ERR.
     */
    private static final int FT_COMMTYPE_BT3 = 0x03;
    private static final int FT_COMMTYPE_BT4 = 0x04;

    /**
     * Retry budget for CONNECT_FAIL callbacks. Starting from 2, three failures in a row go 2→1→0
     * and then report failure, so two reconnects are tried. Disconnect, CancelConnect, Finalize
     * and a connect timeout set it to 0 to stop retries. Success, a broken link, a final failure
     * and Initialize set it back to 2.
     */
    private int reConnectTimes = 2;
    private Context mContext;
    private BluetoothStateReceiver btStateChangedReceiver;
    /**
     * Keyed by MAC address string; connect and cancel only find devices seen in the latest scan,
     * since each scan clears it.
     */
    private Map<String, BaseBluetoothDevice> scanedDevMap;
    /**
     * Keyed by the device's hashCode, which is the same int handed to the caller as the connection
     * handle.
     */
    private Map<Integer, BaseBluetoothDevice> connectedDevMap;
    /**
     * Written by the connection callback thread and read by ftBTKeyComm_Connect once its wait
     * ends.
     */
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

    /**
     * Only stores the context; the maps and receiver do not exist until ftBTKeyComm_Initialize
     * runs.
     */
    public FTBluetoothKey(Context context){
        mContext = context;
    }

    /**
     * 功能描述：</br>
     * 初始化蓝牙通信模块
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_Initialize(){
        BtLog.i(TAG,"ftBTKeyComm_Initialize enter");
        // Finalize drops the context, so a finalized instance cannot be initialized again.
        if (mContext == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        // Each failure returns at once, in order: adapter environment, then location permission;
        // the environment code is translated through mapErrorCode.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if(eCode != BluetoothErrCode.FT_SUCCESS){
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();

        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // A repeated Initialize first unregisters the earlier receiver, so only one stays
        // registered on the application context.
        if (btStateChangedReceiver != null)
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, mIntentFilter);

        // Concurrent, as the connection callbacks change them while callers read them.
        scanedDevMap = new ConcurrentHashMap<>();
        // Fresh maps replace any from an earlier session, so old handles and scan results are not
        // found afterwards.
        connectedDevMap = new ConcurrentHashMap<>(10);

        // Resets the shared retry budget and outcome so a previous session's values do not carry
        // over.
        reConnectTimes = 2;
        connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 功能描述：</br>
     * 结束蓝牙通信模块
     */
    public void ftBTKeyComm_Finalize(){
        BtLog.i(TAG,"ftBTKeyComm_Finalize enter");

        // Unregisters from the application context, the same one Initialize registered on.
        if(btStateChangedReceiver != null){
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }

        // Zeroed before the disconnects below, so a CONNECT_FAIL callback arriving during teardown
        // reports failure instead of reconnecting.
        reConnectTimes = 0;

        BluetoothScan.btCommstopScan();

        // Every device still held under a handle is asked to disconnect before the maps are
        // emptied.
        if(connectedDevMap != null && !connectedDevMap.isEmpty()){
            for(BaseBluetoothDevice baseDevice : connectedDevMap.values()){
                if(baseDevice != null){
                    baseDevice.disconnect();
                }
            }
        }

        if(scanedDevMap != null){
            scanedDevMap.clear();
        }

        // After clearing, send, disconnect and IsConnected calls with handles from this session
        // return not connected.
        if(connectedDevMap != null){
            connectedDevMap.clear();
        }

        mContext = null;
    }

    /**
     * 功能描述：</br>
     * 开始扫描蓝牙设备</br>
     * 该接口为异步接口，扫描开始、扫描到的设备及扫描结束通过native_scanCallback返回
     * @param btDevType-设备类型</br>
     *                 3：经典蓝牙设备</br>
     *                 4：蓝牙4.0设备
     * @param repeatable-重复扫描开关</br>
     *                 true：支持重复扫描</br>
     *                 false：不支持重复扫描
     * @param scanTimeout-扫描超时时间(ms)
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_StartScan(int btDevType, final boolean repeatable, int scanTimeout) {
        BtLog.i(TAG,"ftBTKeyComm_StartScan enter");

        // The environment and permission checks from Initialize run again on each scan.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if(eCode != BluetoothErrCode.FT_SUCCESS){
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(mContext))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();

        // Translates 3 to classic and 4 to LE; for example, 5 returns PARA_ERR before any scan
        // starts.
        BluetoothDeviceType mBtDeviceType;
        if(btDevType == FT_COMMTYPE_BT3){
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        }else if(btDevType == FT_COMMTYPE_BT4){
            mBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        }else{
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();
        }

        // Starting from an empty map makes every device count as new in this scan.
        if(scanedDevMap != null){
            scanedDevMap.clear();
        }

        List<BluetoothScanFilter> btFilter = new ArrayList<>();

        //服务UUID过滤器被构建，但未加入扫描过滤列表
        UUID[] serviceUuids = new UUID[1];
        serviceUuids[0] = FTBleKeyUUIDs.ICBC_SERVICE;
        new BluetoothScanFilter.Builder().
                setServiceUuids(serviceUuids).build();

        // The callbacks below run outside the caller's thread and report to native code with the
        // SCAN_* states.
        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext, mBtDeviceType, scanTimeout, btFilter, new IBluetoothScanCallback() {
            @Override
            public void onScanStarted() {
                // Start and stop events carry no name or address, so null is passed for both.
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_START, null, null);
            }

            @Override
            public void onScanDevice(BaseBluetoothDevice baseDevice) {
                // The first sighting of a MAC is stored and reported; later sightings are reported
                // only when repeatable is true. For example, a device seen three times gives one
                // SCAN_ING with repeatable false and three with true.
                if (baseDevice != null) {
                    String mac = baseDevice.getBluetoothDevice().getAddress();//设备地址
                    if((scanedDevMap != null) && (scanedDevMap.containsKey(mac))){
                        if(repeatable){
                            FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(),  mac);
                        }
                    } else {
                        scanedDevMap.put(mac, baseDevice);
                        FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_ING, baseDevice.getDeviceName(), mac);
                    }
                }
            }

            @Override
            public void onScanStopped() {
                FTBtKeyNativeApi.native_scanCallback(FTBtKeyNativeApi.SCAN_STOP, null, null);
            }
        });

        // Returns the scan layer's own code directly, without mapErrorCode, unlike the other
        // failure paths here.
        return re.getValue();
    }

    /**
     * 功能描述：</br>
     * 停止扫描蓝牙设备
     */
    public void ftBTKeyComm_StopScan(){
        // Stops the scan with no environment or initialization check.
        BluetoothScan.btCommstopScan();
    }

    /**
     * 功能描述：</br>
     * 连接蓝牙设备</br>
     * 注意：该接口为同步接口，等待连接结果回调或超时后返回
     * @param btDeviceAddr-设备地址
     * @param handler-未赋值的存储句柄缓冲区
     * @param dwTimeOut-连接超时时间(ms)
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_Connect(String btDeviceAddr, final int[] handler, int dwTimeOut) {
        // A null or empty address returns PARA_ERR.
        if(TextUtils.isEmpty(btDeviceAddr))
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        // The address must be from the latest scan, since the device object is taken from
        // scanedDevMap.
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(btDeviceAddr);
        if(baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        Log.e("线程ID","ID:"+ Thread.currentThread().getId());

        // Runs on the Bluetooth callback thread and wakes the caller blocked in this method by
        // notifying on the device it receives; it also stays attached for later state changes
        // after Connect returns.
        final IBluetoothConnCallback mIBluetoothConnCallback = new IBluetoothConnCallback() {
            @Override
            public void onBtConnectionStateChanged(BaseBluetoothDevice baseDevice, BluetoothConnState btState, BluetoothDisConnReason btDisconnectReason) {
                if (baseDevice != null && baseDevice.getBluetoothDevice() != null) {
                    switch (btState) {
                        case STATE_CONNECTING:
                            Log.e(TAG, "STATE_CONNECTING");
                            break;
                        case STATE_CONNECTED:
                            // An unbonded device gets a bond request. If createBond returns false,
                            // the result is CONNECT_FAILED and the caller is woken with no handle
                            // stored. If bonding starts, the code goes on as connected without
                            // waiting for the bond to finish.
                            BluetoothDevice device = baseDevice.getBluetoothDevice();
                            int bondState = device.getBondState();
                            if (bondState == BluetoothDevice.BOND_NONE) {
                                boolean bondStarted = device.createBond();
                                if(!bondStarted) {
                                    connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                                    synchronized (baseDevice) {
                                        baseDevice.notify();
                                    }
                                    break;
                                }
                            }
                            Log.e(TAG, "STATE_CONNECTED");
                            reConnectTimes = 2;
                            // The handle is written into the caller's array and the map before
                            // notify, so both are set when Connect returns success; for example,
                            // hashCode 123456 becomes handler[0] and the map key.
                            handler[0] = baseDevice.hashCode();
                            if (connectedDevMap != null) {
                                connectedDevMap.put(baseDevice.hashCode(), baseDevice);
                            }
                            connectResult = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                            synchronized (baseDevice) {
                                baseDevice.notify();
                            }
                            break;
                        case STATE_DISCONNECTING:
                            Log.e(TAG, "STATE_DISCONNECTING");
                            break;
                        case STATE_DISCONNECTED:
                            Log.e(TAG, "STATE_DISCONNECTED");

                            // A DISCONNECT drops the handle and reports the break to native code.
                            // It also wakes any Connect still waiting, which then returns
                            // CONNECTION_BROKEN.
                            if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) {
                                reConnectTimes = 2;
                                connectedDevMap.remove(baseDevice.hashCode());
                                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN;
                                FTBtKeyNativeApi.native_onConnectionBroken(baseDevice.hashCode(), baseDevice.getDeviceName(), baseDevice.getBluetoothDevice().getAddress());
                                synchronized (baseDevice) {
                                    baseDevice.notify();
                                }
                            } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {
                                // With budget left, the same callback is reused for a new connect;
                                // the || short-circuit skips reconnecting once the budget is 0. A
                                // reconnect that fails at once also ends the attempt with
                                // CONNECT_FAILED.
                                if ((reConnectTimes <= 0) || ((baseDevice.connect(mContext, this)) != BluetoothErrCode.FT_SUCCESS)) {
                                    reConnectTimes = 2;
                                    connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
                                    synchronized (baseDevice) {
                                        baseDevice.notify();
                                    }
                                } else {
                                    // Only a reconnect that actually started uses up one unit of
                                    // the budget.
                                    reConnectTimes--;
                                }
                            }
                            break;
                        // Any other state is ignored.
                        default:
                            break;
                    }
                }
            }
        };

        // What this attempt returns when the wait ends with no callback, not an earlier result.
        connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT;
        BluetoothErrCode re = baseBluetoothDevice.connect(mContext, mIBluetoothConnCallback);
        // When starting the connection fails at once, its mapped code returns without waiting.
        if (re != BluetoothErrCode.FT_SUCCESS){
            BtLog.d("fs","连接状态- 1");
            return FTBtKeyErrCode.mapErrorCode(re.getValue()).getValue();
        }

        BtLog.d("fs","连接状态- 2");

        // Waits on the device's monitor for at most dwTimeOut ms. Under Object.wait, 0 waits until
        // a notify arrives and a negative value throws IllegalArgumentException.
        synchronized (baseBluetoothDevice) {
            BtLog.d("fs", "同步锁 - 1");

            try {
                //等待连接状态回调通知或超时
                baseBluetoothDevice.wait(dwTimeOut);
            } catch (InterruptedException e1) {
                // An interrupted wait disconnects the device and reports CONNECT_FAILED.
                BtLog.e(TAG, e1.toString(), e1);
                baseBluetoothDevice.disconnect();
                connectResult = FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED;
            }
            BtLog.d("fs","同步锁 - 2");
        }

        BtLog.d("fs","连接状态- 3");


        // If the wait timed out with no notification, this is CONNECT_TIMEOUT.
        FTBtKeyErrCode result = connectResult;
        if (result == FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT) {
            // The attempt is given up, as ftBTKeyComm_CancelConnect does.
            reConnectTimes = 0;
            baseBluetoothDevice.disconnect();
        }
        // On success handler[0] already holds the handle; on any other outcome it is not written
        // here.
        return result.getValue();
    }

    /**
     * 功能描述：</br>
     * 取消连接蓝牙设备
     * @param btDeviceAddr-设备地址
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_CancelConnect(String btDeviceAddr){
        if(TextUtils.isEmpty(btDeviceAddr))
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        // Looks in the scan map rather than the connected map, so it can act on a connection still
        // pending.
        final BaseBluetoothDevice baseBluetoothDevice = scanedDevMap.get(btDeviceAddr);
        if(baseBluetoothDevice == null)
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue();

        // Wakes a thread blocked in ftBTKeyComm_Connect on this device. connectResult still holds
        // CONNECT_TIMEOUT from the start of Connect, so that call returns timeout and disconnects
        // as well.
        synchronized (baseBluetoothDevice) {
            baseBluetoothDevice.notify();
        }

        // Zero budget first, so the disconnect's CONNECT_FAIL callback, if one comes, ends the
        // attempt instead of reconnecting.
        reConnectTimes = 0;
        baseBluetoothDevice.disconnect();

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 功能描述：</br>
     * 断开蓝牙连接
     * @param hComm-连接成功的蓝牙设备句柄,由连接接口返回
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_Disconnect(int hComm){
        // Only handles present in connectedDevMap are accepted; an empty map or an unknown handle
        // returns NOT_CONNECTED.
        if((connectedDevMap != null) && (connectedDevMap.isEmpty())){
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }else{
            if(!connectedDevMap.containsKey(hComm)){
                return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
            }else{
                BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(hComm);
                if(baseBluetoothDevice == null)
                    return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();

                // Retries are switched off before disconnecting. The entry itself is removed
                // later, by the callback on a DISCONNECT state.
                reConnectTimes = 0;
                baseBluetoothDevice.disconnect();

                return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
            }
        }
    }

    /**
     * 功能描述：</br>
     * 用于检测调用设备的蓝牙环境是否满足要求
     * @param context-当前Activity
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_CheckBtEnv(Context context){
        // Uses the context passed in rather than mContext, so it works before Initialize. Checks
        // run in order: environment, BLE support, then location permission, and the first failure
        // is returned. For example, a working adapter without BLE yields mapped
        // FT_BLE_NOT_SUPPORT.
        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if(errcode == BluetoothErrCode.FT_SUCCESS){
            if(!BluetoothUtil.isSystemSupportBLE(context)) {
                errcode = BluetoothErrCode.FT_BLE_NOT_SUPPORT;
                return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
            }
        } else {
            return FTBtKeyErrCode.mapErrorCode(errcode.getValue()).getValue();
        }

        if (!BluetoothPermissionsUtil.checkLocationPermissions(context))
            return FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue();

        return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
    }

    /**
     * 功能描述：</br>
     * 用于检测指定的设备是否已处于连接状态
     * @param hComm-蓝牙连接句柄
     * @return 已连接返回true，否则返回false
     */
    public boolean ftBTKeyComm_IsConnected(int hComm){
        // True only when the handle is present and the device reports STATE_CONNECTED; a handle
        // still in the map with another state gives false.
        if((connectedDevMap != null) && (connectedDevMap.isEmpty())){
            return false;
        }else{
            if(!connectedDevMap.containsKey(hComm)){
                return false;
            }else{
                BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(hComm);
                if(baseBluetoothDevice == null){
                    return false;
                }else{
                    return baseBluetoothDevice.getState() == BluetoothConnState.STATE_CONNECTED;
                }
            }
        }
    }

    /**
     * 功能描述：</br>
     * 向对应蓝牙设备发送并接收回复
     * 该接口为异步接口，使用蓝牙设备通信后，数据通过该回调接口返回</br>
     * @param devHandler-设备句柄，由ftBTKeyComm_Connect返回
     * @param sendData-待发送的APDU指令
     * @param sendDataLen-待发送的APDU指令长度
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_SendAndRecvAsync(int devHandler, byte[] sendData, int sendDataLen){
        // The return value only tells whether sending started; the reply goes to a new
        // FTBtKeyRecvDataCallback made for each call.
        BtLog.e(TAG,"ftBTKeyComm_SendAndRecvAsync");
        if((connectedDevMap != null) && (connectedDevMap.isEmpty())){
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }else{
            if(!connectedDevMap.containsKey(devHandler)){
                return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
            }else{
                final BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
                if(baseBluetoothDevice == null){
                    return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
                }else{

                    //创建一个回调函数
                    FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback();
                    //发送数据不等待
                    FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvDataCallback);
                    return ret.getValue();
                }
            }
        }
    }

    /**
     * 功能描述：</br>
     * 向对应蓝牙设备发送并接收回复</br>
     * 该接口为同步接口，等待设备回复或超时后返回</br>
     * @param devHandler-设备句柄，由ftBTKeyComm_Connect返回
     * @param sendData-待发送的APDU指令
     * @param sendDataLen-待发送的APDU指令长度
     * @param recvData-接收的数据
     * @param recvDataLen-接受的数据长度缓冲区
     * @param dwTimeOut-通信超时时间(ms)
     * @return 具体参考枚举类FTBtKeyErrCode
     */
    public int ftBTKeyComm_SendAndRecvSync(int devHandler, byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen, int dwTimeOut){
        if((connectedDevMap != null) && (connectedDevMap.isEmpty())){
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
        }else{
            if(!connectedDevMap.containsKey(devHandler)){
                return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
            }else{

                final BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(devHandler);
                if(baseBluetoothDevice == null){
                    return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue();
                }else{
                    // A timeout of zero or less becomes DEFAULT_TIMEOUT_MS; for example, 0 becomes
                    // 2000 ms.
                    if(dwTimeOut <= 0){
                        dwTimeOut = DEFAULT_TIMEOUT_MS;
                    }

                    // The helper is both the receive callback given to the device and the future
                    // this thread blocks on with get.
                    FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
                    FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvSyncHelper);
                    // A failed send returns its code without waiting for a reply.
                    if(ret != FTBtKeyErrCode.FT_BTKey_SUCCESS){
                        return ret.getValue();
                    }

                    try {
                        FTBtKeyRecvSyncHelper.RecvData mRecvData = mBtKeyRecvSyncHelper.get(dwTimeOut, TimeUnit.MILLISECONDS);
                        FTBtKeyErrCode reCode = mRecvData.getResultCode();
                        if(reCode == FTBtKeyErrCode.FT_BTKey_SUCCESS){
                            // For example, a 300-byte reply with a 256-byte recvData returns
                            // RECV_BUF_SMALL with nothing copied and recvDataLen left unchanged.
                            if(recvData.length < mRecvData.getResultLength()){
                                //接收缓冲区不足
                                return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue();
                            }

                            System.arraycopy(mRecvData.getResultData(), 0, recvData, 0, mRecvData.getResultLength());
                            recvDataLen[0] = mRecvData.getResultLength();
                        }
                        // A non-success code from the helper is returned as is, with both output
                        // buffers untouched.
                        return reCode.getValue();
                    } catch (InterruptedException e) {
                        BtLog.i(TAG,  e.toString(), e);
                        return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
                    } catch(ExecutionException e){
                        BtLog.i(TAG, e.toString(), e);
                        return FTBtKeyErrCode.FT_BTkey_CONCURRENT_EXCEPTION.getValue();
                    } catch (TimeoutException e) {
                        BtLog.i(TAG,  e.toString(), e);
                        return FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT.getValue();
                    } finally {
                        // Receiving is stopped on every exit, including success and a buffer that
                        // is too small.
                        baseBluetoothDevice.stopRecvData();
                    }
                }
            }
        }
    }

    /**
     * 功能描述：</br>
     * 向对应蓝牙设备发送数据，不等待回复</br>
     * 使用蓝牙设备通信后，数据通过回调接口返回</br>
     * @param baseBluetoothDevice BaseBluetoothDevice</br>
     * @param sendData byte[]</br>
     * @param sendDataLen int</br>
     * @param dataAvailableListener IBluetoothRecvCallback</br>
     * @return FTBtKeyErrCode</br>
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice, byte[] sendData, int sendDataLen, IBluetoothRecvCallback dataAvailableListener){
        // Synchronized on this instance, so sends from any thread, even to different devices,
        // enter communicate one at a time. For LE, configUUIDs stores the matched UUIDs in static
        // FTBleKeyUUIDs fields that are read just below, and the lock keeps that store and read
        // together. Classic devices keep null UUIDs and the 1024-byte size.
        LeBluetoothCommUuids mLeBluetoothCommUuids = null;
        int packageSize = CLASSIC_BUFFER_SIZE;

        if(baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE){
            boolean findUUID = FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice)baseBluetoothDevice).getGattService());
            if (!findUUID) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                // An LE device without matching GATT UUIDs gets no data sent and returns
                // MATCH_UUID_FAIL.
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }

            // Built from the configured service, write characteristic, notify characteristic and
            // notify descriptor UUIDs, with null in the remaining two slots.
            mLeBluetoothCommUuids = new LeBluetoothCommUuids(FTBleKeyUUIDs.serviceUUID, null, FTBleKeyUUIDs.serviceUUID, FTBleKeyUUIDs.writeCharUUID, null, FTBleKeyUUIDs.notifyCharUUID, FTBleKeyUUIDs.notifyDescUUID);
            packageSize = BLE_PACKAGE_SIZE;
        }

        BluetoothErrCode ret = baseBluetoothDevice.communicate(sendData, sendDataLen, dataAvailableListener, packageSize, mLeBluetoothCommUuids);
        // The device's result is translated into this class's error codes.
        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }


    /**
     * 功能描述：</br>
     * 获取蓝牙动态库版本号
     * @return 蓝牙动态库版本号
     */
    public String ftBTKeyComm_GetLibVersion(){
        // Returns the constant SDK_VERSION; nothing is read from the device.
        return SDK_VERSION;
    }

}
