/*
 * Runs one Bluetooth LE link per instance. initBtConnect creates a main-thread handler and a
 * background HandlerThread, btConnect opens GATT, and the GATT callback turns connect, discovery
 * and disconnect events into state reports posted to the connection callback.
 * sendDataRecvByCallback first subscribes to the notify characteristic and then writes the payload
 * in chunks. Each step blocks the caller on a lock until the matching GATT callback notifies it or
 * 5 seconds pass. Incoming notifications reach the receive callback on the background thread.
 * destroyBtConnect tears everything down, and user disconnects, remote disconnects and failed
 * setup all end there.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class LeBluetoothCommunicate {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Incoming notifications whose whole payload equals these bytes are dropped in
     * onCharacteristicChanged.
     */
    private final byte[] BONDEDTAG = {(byte) 0x50, (byte) 0x03};

    private Context mContext;
    private Handler mUiHandler;
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    /**
     * Written only by setConnectionState and returned by getConnectionState, so it changes before
     * listeners hear of the change.
     */
    private BluetoothConnState mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
    /**
     * Attached to every non-connected report. btConnect and btDisconnect reset it to DISCONNECT,
     * and establishConnectionFail sets CONNECT_FAIL just before teardown.
     */
    private BluetoothDisConnReason mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
    private LeBluetoothCommUuids mCommunicateUuids;
    private BluetoothGatt mBluetoothGatt;
    private BaseBluetoothDevice baseBluetoothDevice;
    private IBluetoothConnCallback mBtConnChangedCallback;
    private IBluetoothRecvCallback mBtRecvDataCallback;

    /**
     * Each lock pairs a blocked caller with one GATT callback. The callback sets the matching
     * success flag and then notifies, and destroyBtConnect also notifies both.
     */
    private Object sendDataLock = new Object();
    private Object setNotificationLock = new Object();
    private boolean sendDataSuccess = false;
    private boolean setNotificationSuccess = false;

    /**
     * Set from the GATT only after discovery succeeds, and null before that.
     */
    private List<BluetoothGattService> gattServices;
    /**
     * These four fields record the last confirmed subscription, so a repeat request with the same
     * UUIDs returns true without another descriptor write.
     */
    private boolean isNotificationEnabled = false;
    private UUID notifyService;
    private UUID notifyCharacteristic;
    private UUID notifyDescriptors;
    /**
     * True from a successful GATT connect until destroyBtConnect. btDisconnect uses it to choose
     * between a GATT disconnect and immediate teardown, and discovery results are accepted only
     * while it is set.
     */
    private boolean isSystemConnected = false;

    public List<BluetoothGattService> getGattService() {
        return gattServices;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BtLog.i(TAG, "STATE_CONNECTED enter");
                // STATE_CONNECTED is not reported here. Discovery is posted 600 ms later on the
                // main thread, and only a successful onServicesDiscovered reports the link as
                // connected.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    isSystemConnected = true;
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            gatt.discoverServices();
                        }
                    },600);
                } else {
                    establishConnectionFail();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // These two statuses count as failed setup and report CONNECT_FAIL. Any other
                // disconnect keeps the current reason, which is DISCONNECT after btConnect or
                // btDisconnect.
                if (status == 0x85 || status == 0x89) {
                    BtLog.i(TAG, "DISCONNECTED: 0x85 || 0x89");
                    establishConnectionFail();
                } else {
                    BtLog.i(TAG, "STATE_DISCONNECTED enter");
                    refreshDeviceCache(gatt);
                    destroyBtConnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BtLog.i(TAG, "onServicesDiscovered enter");
            // A result that arrives after teardown cleared the flag takes the failure branch,
            // which tears down again.
            if (status == BluetoothGatt.GATT_SUCCESS && isSystemConnected) {
                gattServices = mBluetoothGatt.getServices();
                setConnectionState(BluetoothConnState.STATE_CONNECTED);
            }
            else{
                establishConnectionFail();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            BtLog.i(TAG, "onCharacteristicWrite enter");
            sendDataSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            synchronized (sendDataLock) {
                sendDataLock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            BtLog.i(TAG, "onCharacteristicChanged enter");
            // The array is read before posting, so the Runnable delivers the value returned now.
            final byte[] data = characteristic.getValue();
            BtLog.i(TAG, "recv len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));
            if(Arrays.equals(data, BONDEDTAG)){
                // bonded 状态通知，不转发
            }
            else {

                // The receive callback is checked again inside the Runnable because stopRecvData
                // may clear it in between. After destroyBtConnect has quit the thread,
                // Handler.post queues nothing.
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (mBtRecvDataCallback != null) {
                            mBtRecvDataCallback.onDataAvailable(baseBluetoothDevice, data, data.length);
                        }
                    }
                });
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

            BtLog.i(TAG, "onDescriptorWrite enter");
            // The flag is set before notify because setCharacteristicNotification reads it right
            // after it wakes.
            setNotificationSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            synchronized (setNotificationLock) {
                setNotificationLock.notify();
            }
        }
    };

    /**
     * 初始化
     */
    public BluetoothErrCode initBtConnect(Context context) {

        // The checks run in order: context, manager, BLE support, adapter enabled. Each returns
        // its own code, and fields are stored only when all pass. Only a later initBtConnect gives
        // the receive path a live thread again after destroyBtConnect has quit the old one.
        BtLog.i(TAG, "initBtConnect enter");
        if (context == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        BluetoothManager mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        BluetoothAdapter mBtAdapter = mBtManager.getAdapter();
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }
        mContext = context;
        mUiHandler = new Handler(context.getMainLooper());
        mBackgroundThread = new HandlerThread("Thread handler");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
        return BluetoothErrCode.FT_SUCCESS;
    }


    /**
     * 连接蓝牙设备
     */
    public BluetoothErrCode btConnect(BaseBluetoothDevice bluetoothDevice, IBluetoothConnCallback btConnChangedCallback) {

        // FT_SUCCESS means only that the attempt started. The outcome arrives later as a state
        // report.
        BtLog.i(TAG, "btConnect enter");
        if (bluetoothDevice == null  || btConnChangedCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        if (bluetoothDevice.getBluetoothDevice() == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        mBtConnChangedCallback = btConnChangedCallback;
        // A failure of an earlier attempt is not this link's reason.
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
        // With autoConnect false, the stack makes one direct attempt and does not wait for the
        // device to come back in range.
        mBluetoothGatt = bluetoothDevice.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
        if(mBluetoothGatt == null){
            return BluetoothErrCode.FT_FAILED;
        }

        BtLog.e(TAG, "btConnect: " + bluetoothDevice.getBondState());

        // The device is stored only once connectGatt returned a GATT, so a FT_FAILED return leaves
        // the earlier device in place.
        baseBluetoothDevice = bluetoothDevice;
        setConnectionState(BluetoothConnState.STATE_CONNECTING);
        BtLog.e("fs", "connect 1");
        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 断开蓝牙连接
     */
    public void btDisconnect() {
        BtLog.i(TAG, "btDisconnect enter");
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
        // When connected, only a disconnect is requested. Teardown follows in
        // onConnectionStateChange with the DISCONNECT reason set just above. Otherwise teardown
        // runs at once, which also closes a GATT that is still connecting.
        if (isSystemConnected){
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        }
        else {
            destroyBtConnect();
        }
    }

    /**
     * 释放资源
     */
    public void destroyBtConnect() {

        // The order matters. Clearing the flag first rejects late discovery results. Nulling the
        // GATT makes writes and subscriptions return false. Waiters are then released and see
        // their flag false. The background thread is quit last, and quit() discards any data
        // Runnables still queued. baseBluetoothDevice is null when no btConnect got as far as
        // connectGatt.
        BtLog.i(TAG, "destroyBtConnect enter");

        isSystemConnected = false;
        // A subscription does not outlive its link.
        isNotificationEnabled = false;

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        BtLog.i(TAG, "destroyBtConnect enter 1");
        // The report carries whatever mDisconnectReason holds now: CONNECT_FAIL when reached
        // through establishConnectionFail, DISCONNECT otherwise.
        setConnectionState(BluetoothConnState.STATE_DISCONNECTED);
        BtLog.i(TAG, "destroyBtConnect enter 2");
        synchronized (setNotificationLock) {
            setNotificationLock.notify();
        }
        if (baseBluetoothDevice != null) {
            baseBluetoothDevice.cancelBondProcess();
        }

        synchronized (sendDataLock) {
            sendDataLock.notify();
        }


        BtLog.i(TAG, "destroyBtConnect enter 3");
        if (mBtRecvDataCallback != null) {
            BtLog.i(TAG, "destroyBtConnect enter 4");
            // This runs on the thread that called destroyBtConnect, either a GATT callback thread
            // or the caller of btDisconnect, not on the background handler.
            mBtRecvDataCallback.onConnectionBroken(baseBluetoothDevice);
        }
        BtLog.i(TAG, "destroyBtConnect enter 5");
        if (mBackgroundThread != null) {

            mBackgroundThread.quit();
        }
    }

    /**
     * 指令交互，异步返回
     */
    public BluetoothErrCode sendDataRecvByCallback(byte[] sendData, int sendDataLen, int packageSize,
                                                   IBluetoothRecvCallback btRecvDataCallback, LeBluetoothCommUuids bleCommunicateUuids) {

        // This blocks the caller for up to 5 s for the subscription plus 5 s per chunk. For
        // example, 50 bytes with packageSize 20 means 3 chunks, so it can wait up to 20 s.
        BtLog.i(TAG, "sendDataRecvByCallback enter");
        mBtRecvDataCallback = btRecvDataCallback;
        // The object is kept by reference, so later setter calls on it affect the next write and
        // subscription.
        mCommunicateUuids = bleCommunicateUuids;
        if (!setCharacteristicNotification(true)) {
            return BluetoothErrCode.FT_OPEN_NOTIFY_FAIL;
        }

        return writeData(sendData, sendDataLen, packageSize) ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_SEND_DATA_FAIL;
    }

    /**
     * 停止响应底层传递数据
     */
    public void stopRecvData() {

        mBtRecvDataCallback = null;
    }

    /**
     * 发送数据
     */
    public boolean writeData(byte[] data, int dataLen, int packSize) {

        BtLog.i(TAG, "writeData enter");
        // The log shows data.length, but only the first dataLen bytes are sent.
        BtLog.i(TAG, "send len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));
        if (mCommunicateUuids == null || mBluetoothGatt == null) {
            return false;
        }

        UUID writeService = mCommunicateUuids.getWriteService();
        UUID writeCharacteristic = mCommunicateUuids.getWriteCharacteristic();
        BluetoothGattService gattService = mBluetoothGatt.getService(writeService);
        if (gattService == null) {
            return false;
        }
        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(writeCharacteristic);
        if (gattChar == null) {
            return false;
        }

        int properties = gattChar.getProperties();
        // Write-without-response is preferred whenever the characteristic allows it. Either way,
        // each chunk still waits for onCharacteristicWrite.
        if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0){
            gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        else{
            gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        int i = 0;
        while (i < dataLen) {

            // Chunks are [i, i+packSize) clipped to dataLen. For example, dataLen 45 with packSize
            // 20 gives [0,20), [20,40) and [40,45).
            int end = Math.min(i + packSize, dataLen);
            byte[] value = Arrays.copyOfRange(data, i, end);
            // The lock is held from before writeCharacteristic until wait releases it. The
            // callback's notify therefore cannot run before the wait starts and be lost.
            synchronized (sendDataLock) {

                sendDataSuccess = false;
                // A chunk the stack refuses to queue, or whose confirmation fails or times out,
                // stops the loop. The method returns true only when every chunk was confirmed, so
                // dataLen 0 returns false.
                if (gattChar.setValue(value) && mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(gattChar)) {
                    try {
                        sendDataLock.wait(5000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(!sendDataSuccess){
                    break;
                }
                i += packSize;
            }
        }

        BtLog.i(TAG, "writeData leave");

        // Because the loop breaks on the first false, the last flag being true means every chunk
        // was confirmed.
        return sendDataSuccess;
    }

    /**
     * 单独一个通道订阅接收数据
     */
    private boolean setCharacteristicNotification(boolean enabled) {

        BtLog.i(TAG, "setCharacteristicNotification enter");
        if (mCommunicateUuids == null) {
            return false;
        }

        UUID tempNotifyService = mCommunicateUuids.getNotifyService();
        UUID tempNotifyCharacteristic = mCommunicateUuids.getNotifyCharacteristic();
        UUID tempNotifyDescriptors = mCommunicateUuids.getNotifyDescriptors();

        // Recorded UUIDs match only after a confirmed descriptor write, so any earlier failure or
        // timeout makes the next call try again.
        if (isNotificationEnabled == enabled) {

            if (notifyService != null && notifyService.equals(tempNotifyService)) {
                if (notifyCharacteristic != null && notifyCharacteristic.equals(tempNotifyCharacteristic)) {
                    if (notifyDescriptors != null && notifyDescriptors.equals(tempNotifyDescriptors)) {
                        return true;
                    }
                }
            }
        }

        if (mBluetoothGatt == null) {
            return false;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(tempNotifyService);
        if (gattService == null) {
            return false;
        }

        BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(tempNotifyCharacteristic);
        if (gattChar == null) {
            return false;
        }
        // This enables local delivery in the stack. The descriptor write below is what tells the
        // device to send.
        if (mBluetoothGatt.setCharacteristicNotification(gattChar, enabled)) {
            // The lock is held across the write for the same reason as in writeData: the
            // callback's notify has to wait for wait() to release it.
            synchronized (setNotificationLock) {
                setNotificationSuccess = false;
                BluetoothGattDescriptor gattDesc = gattChar.getDescriptor(tempNotifyDescriptors);
                if (gattDesc == null) {
                    return false;
                }
                if (gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                    if (mBluetoothGatt.writeDescriptor(gattDesc)) {
                        try {
                            setNotificationLock.wait(5000);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // On failure or timeout, the recorded subscription is left unchanged.
                        if(setNotificationSuccess){
                            isNotificationEnabled = enabled;
                            notifyService = tempNotifyService;
                            notifyCharacteristic = tempNotifyCharacteristic;
                            notifyDescriptors = tempNotifyDescriptors;
                        }

						return setNotificationSuccess;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 反馈连接来更改状态
     */
    private synchronized void setConnectionState(final BluetoothConnState newState) {

        // The posted Runnables report the state and reason of this call, not later ones.
        // STATE_CONNECTED always reports a null reason.
        BtLog.i(TAG, "setConnectionState enter");
        mConnectionState = newState;
        final BluetoothDisConnReason disconnectReason = mDisconnectReason;
        // Torn down before btConnect handed in a callback: there is no one to tell.
        if (mBtConnChangedCallback == null) {
            return;
        }
        // Any state not listed posts nothing.
        switch (newState) {
            case STATE_CONNECTED:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, newState, null);
                    }
                });
                break;

            case STATE_CONNECTING:
            case STATE_DISCONNECTING:
            case STATE_DISCONNECTED:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BtLog.e("fs", "更新状态" );
                        mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, newState, disconnectReason);
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * 连接建立错误
     */
    private void establishConnectionFail() {
        // The reason is set before teardown so that the STATE_DISCONNECTED report posted there
        // carries CONNECT_FAIL.
        mDisconnectReason = BluetoothDisConnReason.CONNECT_FAIL;
        destroyBtConnect();
    }

    /**
     * 获取当前连接状态
     */
    public BluetoothConnState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Looks up a public no-argument refresh method on the GATT object through reflection and
     * returns its result. Any exception is logged and gives false, and the caller ignores the
     * return value.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {

        if (gatt != null) {
            try {
                Method method = gatt.getClass().getMethod("refresh");
                if (method != null) {
                    return (boolean) method.invoke(gatt);
                }
                return false;
            } catch (Exception e) {
                BtLog.e(TAG, e.toString());
            }
        }
        return false;
    }
}
