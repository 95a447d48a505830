/*
 * Wraps a lower-level Bluetooth library as a singleton that scans for keys, connects to them and
 * exchanges data with connected ones. Initialize registers an adapter-state receiver and creates
 * three maps. Scanning fills the scan map from public FTBluetoothDevice wrappers to library
 * devices, and connect looks the chosen wrapper up there. The shared connection callback then
 * moves the device into the connected map and its reverse, and names the device most recently
 * passed to connect in every event. Send methods resolve the device through the connected map.
 * Finalize disconnects everything, clears the maps and drops the singleton, so a fresh instance
 * needs Initialize again.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;

import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.FTBtKeyRecvDataCallback;
import com.zenlevex.bluetooth.key.FTBtKeyRecvSyncHelper;
import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 蓝牙Key设备操作
 */
public class FTBluetoothJKey implements IFTBluetoothKeyInterface {
    private static final String SDK_VERSION = "2.0.17.0401";
    private final int MANUF_ID = 0x6E09;
    private static final String TAG = "FTBluetoothJKey";
    /**
     * Used by SendAndRecvSync whenever the caller passes a timeout of zero or less.
     */
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 2000;
    /**
     * Packet size handed to communicate for BLE devices; classic devices get CLASSIC_BUFFER_SIZE
     * instead.
     */
    private static final int BLE_PACKAGE_SIZE = 20;
    private static final int CLASSIC_BUFFER_SIZE = 1024;

    /**
     * Registered in Initialize and unregistered in Finalize; the null check there keeps a second
     * Finalize from unregistering twice.
     */
    private BluetoothStateReceiver btStateChangedReceiver;

    /**
     * getInstance replaces this on every call after the first, so the latest caller's context is
     * used for registering, scanning and connecting.
     */
    private static Context mContext;
    private static FTBluetoothJKey mFTBluetoothJKey;
    /**
     * Lookups in connect use the wrapper the caller got from onScanDevice, so matching depends on
     * how FTBluetoothDevice defines equality.
     */
    private HashMap<FTBluetoothDevice, BaseBluetoothDevice> ScanedDevMap;
    private HashMap<FTBluetoothDevice, BaseBluetoothDevice> connectedDevMap;
    /**
     * Filled and emptied together with connectedDevMap; the connection callback receives only the
     * library device, and this map turns it back into the public wrapper.
     */
    private HashMap<BaseBluetoothDevice, FTBluetoothDevice> reverseConnectedDevMap;

    private static BaseBluetoothDevice connectedDevice = null;

    /**
     * StartScan accepts only these two values; any other type returns FT_BTkey_PARA_ERR.
     */
    public static final int FT_COMMTYPE_BT3 = 3;//classic
    public static final int FT_COMMTYPE_BT4 = 4;//BLE

    /**
     * Counts down on each CONNECT_FAIL and is reset to 5 after a connect, a broken link or
     * exhausted retries. Example from 5: failures leave 4, 3, 2, 1, each triggering a reconnect,
     * and the fifth reaches 0 and is reported. Disconnect and Finalize set it to 0, so a later
     * failure drops to -1 and is reported with no retry.
     */
    private int reConnectTimes = 2;
    /**
     * Target of the latest connect; every connection event reports this wrapper, and
     * STATE_CONNECTED maps it to whichever library device raised the event.
     */
    private FTBluetoothDevice connectDevice = null;
    private FTBtKeyErrCode connectResult = FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
    /**
     * Replaced on each connect; the connection callback skips every event while it is null.
     */
    private IFTConnectEventCallback mFTConnectEventCallback;

    private FTBluetoothJKey(Context context) {
        mContext = context;
    }

    /**
     * Builds the instance on first call; later calls only swap in the given context. After
     * Finalize the next call builds a fresh instance whose maps stay null until Initialize runs.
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
    public void ftBTKeyComm_Initialize() {
        BtLog.i(TAG, "btCommInitialize enter");

        // Registration uses the application context, and Finalize unregisters from the same one,
        // which Android requires to match.
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        btStateChangedReceiver = new BluetoothStateReceiver();
        mContext.getApplicationContext().registerReceiver(btStateChangedReceiver, mIntentFilter);

        // Calling Initialize again replaces the maps and forgets any recorded scan results or
        // connections.
        ScanedDevMap = new HashMap<>();
        connectedDevMap = new HashMap<>(10);
        reverseConnectedDevMap = new HashMap<>(10);
    }

    @Override
    public void ftBTKeyComm_Finalize() {
        BtLog.i(TAG, "btCommFinalize enter");

        if (btStateChangedReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(btStateChangedReceiver);
            btStateChangedReceiver = null;
        }

        // Stops any scan first so no scan callback adds to the map while it is being cleared.
        BluetoothScan.btCommstopScan();

        // Set to 0 before disconnecting so a connect failure reported during teardown decrements
        // below zero and is not retried.
        reConnectTimes = 0;
        if (connectedDevMap != null && !connectedDevMap.isEmpty()) {
            Iterator<BaseBluetoothDevice> it = connectedDevMap.values().iterator();
            while (it.hasNext()) {
                BaseBluetoothDevice baseDevice = it.next();
                if (baseDevice != null) {
                    baseDevice.disconnect();
                }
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

        // Drops the singleton and the context, so any further use needs getInstance and Initialize
        // again.
        mFTBluetoothJKey = null;
        mContext = null;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_StartScan(int btDevType, int scanTimeout, final IFTScanCallback btScanCallback) {
        // Fails fast with the mapped environment error before touching any scan state.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS) {
            return FTBtKeyErrCode.mapErrorCode(eCode.getValue());
        }

        BluetoothDeviceType mFTBtDeviceType;
        if (btDevType == FT_COMMTYPE_BT3) {
            mFTBtDeviceType = BluetoothDeviceType.BLUETOOTH_CLASSIC;
        } else if (btDevType == FT_COMMTYPE_BT4) {
            mFTBtDeviceType = BluetoothDeviceType.BLUETOOTH_LE;
        } else {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        if (btScanCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }
        // The scan map, which the scan fills, comes from ftBTKeyComm_Initialize.
        if (ScanedDevMap == null) {
            return FTBtKeyErrCode.FT_BTkey_OTHER_ERROR;
        }
        if (scanTimeout <= 0) {
            scanTimeout = 30;// default 30
        }

        // Clearing means wrappers from an earlier scan can no longer be passed to connect, and
        // every device is reported again in the new scan.
        if (ScanedDevMap != null) {
            ScanedDevMap.clear();
        }

        // Three filters match by advertised service UUID and one by the device name prefix "FT_".
        List<BluetoothScanFilter> btFilter = new ArrayList<>();

        UUID[] ServiceUuids1 = {FTBleKeyUUIDs.NEW_C3_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter1 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids1).build();
        UUID[] ServiceUuids2 = {FTBleKeyUUIDs.C4_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter2 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids2).build();
        UUID[] ServiceUuids3 = {FTBleKeyUUIDs.ICBC_SERVICE};
        BluetoothScanFilter mFTBluetoothScanFilter3 = new BluetoothScanFilter.Builder().setServiceUuids(ServiceUuids3).build();
        BluetoothScanFilter mFTBluetoothScanFilter4 = new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").build();

        btFilter.add(mFTBluetoothScanFilter1);
        btFilter.add(mFTBluetoothScanFilter2);
        btFilter.add(mFTBluetoothScanFilter3);
        btFilter.add(mFTBluetoothScanFilter4);

        BluetoothErrCode re = BluetoothScan.btCommStartScan(mContext,
                mFTBtDeviceType,
                scanTimeout,
                btFilter,
                new IBluetoothScanCallback() {

                    @Override
                    public void onScanStarted() {
                        btScanCallback.onScanStarted();
                    }

                    @Override
                    public void onScanDevice(BaseBluetoothDevice baseDevice) {
                        // The first sighting of a device is stored and reported; later sightings
                        // of an equal wrapper return early, so the caller hears of each device
                        // once per scan.
                        if (baseDevice != null) {
                            FTBluetoothDevice ftBluetoothDevice = new FTBluetoothDevice.Builder(baseDevice.getBluetoothDevice()).build();

                            if (ScanedDevMap != null && ScanedDevMap.containsKey(ftBluetoothDevice)) {
                                return;
                            } else {
                                ScanedDevMap.put(ftBluetoothDevice, baseDevice);
                            }

                            btScanCallback.onScanDevice(ftBluetoothDevice);
                        }
                    }

                    @Override
                    public void onScanStopped() {
                        btScanCallback.onScanStopped();
                    }
                });

        // Reports only whether the scan started; devices arrive later through the callback.
        return FTBtKeyErrCode.mapErrorCode(re.getValue());
    }

    @Override
    public void ftBTKeyComm_StopScan() {
        BluetoothScan.btCommstopScan();
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Connect(FTBluetoothDevice btDevice, IFTConnectEventCallback btConnectEventCallback) {
        if (btDevice == null || btConnectEventCallback == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        if (ScanedDevMap != null && ScanedDevMap.isEmpty()) {
        }

        // Only wrappers recorded by the current scan can be connected; anything else returns
        // FT_BTkey_PARA_ERR.
        BaseBluetoothDevice baseBluetoothDevice = ScanedDevMap.get(btDevice);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        // Stored before connecting so the shared callback can name this device in every event of
        // the attempt.
        mFTConnectEventCallback = btConnectEventCallback;
        connectDevice = btDevice;

        // The return value covers starting the attempt; the outcome arrives through
        // bluetoothConnCallback.
        BluetoothErrCode re = baseBluetoothDevice.connect(mContext, bluetoothConnCallback);

        return FTBtKeyErrCode.mapErrorCode(re.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_ConnectDirectly(int btDevType, final String serialNum, int scanTimeout, IFTConnectEventCallback connectEventCallback) {
        return null;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_Disconnect(FTBluetoothDevice btDevice) {
        if (btDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        // Only devices whose connection callback recorded them in connectedDevMap can be
        // disconnected.
        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        if (!connectedDevMap.containsKey(btDevice)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        // Zeroed so a connect failure reported after this call is not retried.
        reConnectTimes = 0;
        // The map entries are removed later, when the callback sees a DISCONNECT reason, not here.
        baseBluetoothDevice.disconnect();

        return FTBtKeyErrCode.FT_BTKey_SUCCESS;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_CheckBtEnv(boolean autoEnableBt) {
        BluetoothErrCode errcode = BluetoothUtil.checkBluetoothEnv();
        if (errcode != BluetoothErrCode.FT_SUCCESS) {
            // Only a disabled adapter with autoEnableBt set triggers a turn-on attempt; every
            // other environment error is mapped and returned as is.
            if (errcode == BluetoothErrCode.FT_BT_NOT_ENABLED && autoEnableBt) {
                BluetoothSwitch mBluetoothSwitch = new BluetoothSwitch(mContext);

                mBluetoothSwitch.turnOnBt();

                errcode = mBluetoothSwitch.get() ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_ENABLE_BT_FAIL;
            }
        }

        return FTBtKeyErrCode.mapErrorCode(errcode.getValue());
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_IsConnected(FTBluetoothDevice btDevice) {
        if (btDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        if (!connectedDevMap.containsKey(btDevice)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        // Map membership alone is not enough, because an entry stays until the DISCONNECT
        // callback, so the live state decides.
        if (baseBluetoothDevice.getState() == BluetoothConnState.STATE_CONNECTED) {
            return FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
        } else {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }
    }

    @Override
    public void ftBTKeyComm_SetBondResult(FTBluetoothDevice btDevice, boolean result, int bondNum) {
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvAsync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen) {
        if (btDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        if (!connectedDevMap.containsKey(btDevice)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        // Received data goes to this fresh callback object; the caller gets only whether sending
        // started.
        FTBtKeyRecvDataCallback mBtKeyRecvDataCallback = new FTBtKeyRecvDataCallback();
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvDataCallback);

        return ret;
    }

    @Override
    public FTBtKeyErrCode ftBTKeyComm_SendAndRecvSync(FTBluetoothDevice btDevice, byte[] sendData, int sendDataLen, byte[] recvData, int[] recvDataLen, int timeout) {
        if (btDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_PARA_ERR;
        }

        if (connectedDevMap != null && connectedDevMap.isEmpty()) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        if (!connectedDevMap.containsKey(btDevice)) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        BaseBluetoothDevice baseBluetoothDevice = connectedDevMap.get(btDevice);
        if (baseBluetoothDevice == null) {
            return FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
        }

        // Example: a timeout of 0 or -1 waits 2000 ms.
        if (timeout <= 0) {
            timeout = DEFAULT_TIMEOUT_MILLISECONDS;
        }

        FTBtKeyRecvSyncHelper mBtKeyRecvSyncHelper = new FTBtKeyRecvSyncHelper();
        // The helper serves as the receive callback, and the code then blocks on it below.
        FTBtKeyErrCode ret = sendDataAsync(baseBluetoothDevice, sendData, sendDataLen, mBtKeyRecvSyncHelper);
        if (ret != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
            return ret;
        }

        try {
            // Waits up to timeout milliseconds; expiry lands in the TimeoutException branch.
            FTBtKeyRecvSyncHelper.RecvData mRecvData = mBtKeyRecvSyncHelper.get(timeout, TimeUnit.MILLISECONDS);
            FTBtKeyErrCode reCode = mRecvData.getResultCode();

            if (reCode != FTBtKeyErrCode.FT_BTKey_SUCCESS) {
                return reCode;
            }

            // Copies only when the caller's buffer fits: a 256-byte buffer and a 300-byte response
            // return FT_BTKey_RECV_BUF_SMALL and leave recvDataLen untouched.
            if (recvData.length >= mRecvData.getResultLength()) {
                System.arraycopy(mRecvData.getResultData(), 0, recvData, 0, mRecvData.getResultLength());
                recvDataLen[0] = mRecvData.getResultLength();
            } else {
                return FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL;
            }

            return reCode;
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
            // Runs on every exit after a successful send, including timeouts and a too-small
            // buffer.
            baseBluetoothDevice.stopRecvData();
        }
    }

    /**
     * Synchronized on the instance so two sends cannot interleave setting the static FTBleKeyUUIDs
     * fields and starting communicate.
     */
    private synchronized FTBtKeyErrCode sendDataAsync(BaseBluetoothDevice baseBluetoothDevice, byte[] sendData, int sendDataLen, IBluetoothRecvCallback dataAvailableListener) {

        LeBluetoothCommUuids mLeBluetoothCommUuids;
        int packageSize;

        if (baseBluetoothDevice.getBtType() == BluetoothDeviceType.BLUETOOTH_LE) {
            // configUUIDs matches against the device's GATT services and sets the static UUID
            // fields read just below; with no match nothing is sent.
            boolean findUUID = FTBleKeyUUIDs.configUUIDs(((LeBluetoothDevice) baseBluetoothDevice).getGattService());
            if (findUUID == false) {
                BtLog.d(TAG, "sendDataAsync MATCH_UUID_FAIL");
                return FTBtKeyErrCode.FT_BTkey_MATCH_UUID_FAIL;
            }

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
            // Classic devices take no GATT UUIDs and a 1024-byte buffer.
            mLeBluetoothCommUuids = null;
            packageSize = CLASSIC_BUFFER_SIZE;
        }

        BluetoothErrCode ret = baseBluetoothDevice.communicate(sendData, sendDataLen,
                dataAvailableListener,
                packageSize,
                mLeBluetoothCommUuids);

        return FTBtKeyErrCode.mapErrorCode(ret.getValue());
    }

    @Override
    public String ftBTKeyComm_GetLibVersion() {
        return SDK_VERSION;
    }

    /**
     * One shared callback serves every connect and reconnect, so events are credited to
     * connectDevice rather than to the library device that raised them.
     */
    private final IBluetoothConnCallback bluetoothConnCallback = new IBluetoothConnCallback() {

        @Override
        public void onBtConnectionStateChanged(BaseBluetoothDevice baseDevice, BluetoothConnState btState, BluetoothDisConnReason btDisconnectReason) {
            // Events without a platform device are dropped before any state changes.
            if (baseDevice == null || baseDevice.getBluetoothDevice() == null) {
                return;
            }
            switch (btState) {
                case STATE_CONNECTING:
                    if (mFTConnectEventCallback != null) {
                        mFTConnectEventCallback.onFTBtConnecting(connectDevice);
                    }
                    break;
                case STATE_CONNECTED:
                    // Reset so that the next run of failures gets the full retry count.
                    reConnectTimes = 5;
                    if (connectedDevMap != null) {
                        connectedDevMap.put(connectDevice, baseDevice);
                    }
                    if (reverseConnectedDevMap != null) {
                        reverseConnectedDevMap.put(baseDevice, connectDevice);
                    }
                    if (mFTConnectEventCallback != null) {
                        mFTConnectEventCallback.onFTBtConnected(connectDevice);
                    }
                    break;
                case STATE_DISCONNECTED:
                    if (mFTConnectEventCallback != null) {
                        // DISCONNECT covers a link that dropped after connecting or one closed by
                        // Disconnect; both map entries are removed and CONNECTION_BROKEN is
                        // reported.
                        if (btDisconnectReason == BluetoothDisConnReason.DISCONNECT) {
                            reConnectTimes = 5;
                            // Looked up through the reverse map because the event carries only the
                            // library device.
                            FTBluetoothDevice disconnectDevice = reverseConnectedDevMap.remove(baseDevice);
                            connectedDevMap.remove(disconnectDevice);
                            mFTConnectEventCallback.onFTBtDisconnected(disconnectDevice, FTBtKeyErrCode.FT_BTkey_CONNECTION_BROKEN);

                        } else if (btDisconnectReason == BluetoothDisConnReason.CONNECT_FAIL) {
                            // retry the connection until the attempts run out
                            reConnectTimes--;
                            // Example from 2: the first failure leaves 1 and reconnects, the
                            // second leaves 0 and is reported as FT_BTkey_CONNECT_FAILED.
                            if (reConnectTimes > 0) {
                                BtLog.e("FTBluetoothJKey", "reconnect");
                                // Reuses the same callback, so the loop continues until a connect
                                // succeeds or the count runs out.
                                baseDevice.connect(mContext, bluetoothConnCallback);
                            } else {
                                reConnectTimes = 5;
                                mFTConnectEventCallback.onFTBtDisconnected(connectDevice, FTBtKeyErrCode.FT_BTkey_CONNECT_FAILED);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
