/*
 * Runs one Bluetooth LE GATT link and its data exchange. initBtConnect must run first: it stores
 * the context and creates a main-thread handler and a background HandlerThread, which the later
 * steps use. btConnect opens the GATT link. mGattCallback then moves it through connected, a
 * delayed service discovery and a CONNECTED report, and setConnectionState posts every state
 * change to the main thread. sendDataRecvByCallback subscribes to the configured notify
 * characteristic by writing its descriptor, then writeData sends the payload in chunks. Each of
 * those writes blocks the caller until the matching GATT callback notifies a lock or 5 s pass.
 * Incoming notifications go to the receive callback on the background thread, and destroyBtConnect
 * closes the link, wakes any waiting writer and quits that thread.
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
import android.os.Build;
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
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();
    private final String COMM_TAG = "COMM";
    /**
     * A notification whose payload is exactly these two bytes is dropped in
     * onCharacteristicChanged and never reaches the receive callback.
     */
    private final byte[] BONDEDTAG = new byte[]{0x50, 0x03};//表示通道已被打开
    private Context mContext;
    private Handler mUiHandler;

    /**
     * Set by btConnect and cleared by destroyBtConnect; writeData and
     * setCharacteristicNotification return false while it is null.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Runs the receive callback for incoming notifications; destroyBtConnect quits its thread, and
     * after that, posted tasks are not run until initBtConnect builds a new one.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;

    private IBluetoothConnCallback mBtConnChangedCallback;
    private IBluetoothRecvCallback mBtRecvDataCallback;

    private BaseBluetoothDevice baseBluetoothDevice;

    private BluetoothConnState mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
    private BluetoothDisConnReason mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

    /**
     * Each of these two monitors is waited on with a 5 s timeout by the calling thread and
     * notified by a GATT callback or by destroyBtConnect.
     */
    private Object sendDataLock = new Object();
    private Object setNotificationLock = new Object();
    /**
     * Written by the matching GATT callback just before it notifies the lock, and read by the
     * waiter after its wait returns; each waiter resets it to false first.
     */
    private boolean sendDataSuccess = false;
    private boolean setNotificationSuccess = false;

    /**
     * These four remember the last subscription whose descriptor write was confirmed, so a repeat
     * request with the same UUIDs skips the GATT round trip.
     */
    private boolean isNotificationEnabled = false;
    /**
     * True from a successful connected callback until destroyBtConnect; btDisconnect uses it to
     * choose a graceful disconnect, and onServicesDiscovered ignores results while it is false.
     */
    private boolean isSystemConnected = false;
    private LeBluetoothCommUuids mCommunicateUuids;
    private List<BluetoothGattService> gattServices;
    private UUID notifyService;
    private UUID notifyCharacteristic;
    private UUID notifyDescriptors;


    /**
     * Null until the first successful service discovery; it then holds the list captured at that
     * moment.
     */
    public List<BluetoothGattService> getGattService() {
        return gattServices;
    }

    /**
     * 初始化蓝牙连接
     *
     * @param context 上下文
     * @return 执行状态
     */
    public BluetoothErrCode initBtConnect(Context context) {
        BtLog.i(TAG, "initBtConnect enter");

        if (context == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        // Each check below returns its own error code and leaves all fields untouched, so a failed
        // call can simply be retried.
        BluetoothManager mBtManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBtManager == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }

        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }

        final BluetoothAdapter mBtAdapter = mBtManager.getAdapter();
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }

        // Nothing is stored before every check has passed; each successful call starts another
        // HandlerThread and replaces the handler fields.
        mContext = context;
        mUiHandler = new Handler(context.getMainLooper());
        mBackgroundThread = new HandlerThread("Thread handler");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
        mConnectionState = BluetoothConnState.STATE_DISCONNECTED;

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 主动连接蓝牙设备
     *
     * @param bluetoothDevice          : bluetoothDevice
     * @param btConnChangedCallback:   btConnChangedCallback
     * @return 执行状态
     */
    public BluetoothErrCode btConnect(
            BaseBluetoothDevice bluetoothDevice, IBluetoothConnCallback btConnChangedCallback
    ) {
        BtLog.i(TAG, "btConnect enter");
        if (bluetoothDevice == null || btConnChangedCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        if (bluetoothDevice.getBluetoothDevice() == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }

        mBtConnChangedCallback = btConnChangedCallback;
        // A failure of an earlier attempt is not this link's reason.
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
        // Uses the context from initBtConnect, so initBtConnect must have succeeded first;
        // autoConnect false makes this a direct connection attempt, and every later event arrives
        // through mGattCallback.
        mBluetoothGatt = bluetoothDevice.getBluetoothDevice().connectGatt(mContext, false, mGattCallback);
        if (mBluetoothGatt == null) {
            return BluetoothErrCode.FT_FAILED;
        }
        BtLog.e(TAG, "btConnect: " + bluetoothDevice.getBondState());
        // Stored only once connectGatt has returned a link, so a failed attempt leaves the
        // previous device in place.
        baseBluetoothDevice = bluetoothDevice;

        // Only the CONNECTING report happens here; CONNECTED comes later from
        // onServicesDiscovered.
        setConnectionState(BluetoothConnState.STATE_CONNECTING);
        BtLog.e("fs","connect 1");

        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 断开连接
     */
    public void btDisconnect() {
        BtLog.i(TAG, "btDisconnect enter");
        // Resetting the reason means the eventual DISCONNECTED report says DISCONNECT even if an
        // earlier failure had set CONNECT_FAIL.
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;

        // When the link is up, only disconnect() is requested, and the STATE_DISCONNECTED callback
        // then tears down through destroyBtConnect; while connecting or idle, teardown happens at
        // once.
        if (isSystemConnected) {
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            }
        } else {
            destroyBtConnect();
        }
    }

    /**
     * 断开与其他设备的连接，并释放相关资源
     */
    public void destroyBtConnect() {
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
        // through establishConnectionFail, otherwise DISCONNECT.
        setConnectionState(BluetoothConnState.STATE_DISCONNECTED);
        BtLog.i(TAG, "destroyBtConnect enter 2");

        // Wakes a setCharacteristicNotification wait early; its success flag is still false, so
        // that call returns false.
        synchronized (setNotificationLock) {
            setNotificationLock.notify();
        }

        // Still null when no btConnect got as far as connectGatt.
        if (baseBluetoothDevice != null) {
            baseBluetoothDevice.cancelBondProcess();
        }

        // Likewise wakes a writeData wait with sendDataSuccess still false, so its chunk loop
        // stops.
        synchronized (sendDataLock) {
            sendDataLock.notify();
        }
        BtLog.i(TAG, "destroyBtConnect enter 3");

        if (mBtRecvDataCallback != null) {
            BtLog.i(TAG, "destroyBtConnect enter 4");
            // Runs on whichever thread called destroyBtConnect, which is the GATT callback thread
            // when a disconnect event triggered it.
            mBtRecvDataCallback.onConnectionBroken(baseBluetoothDevice);
        }
        BtLog.i(TAG, "destroyBtConnect enter 5");
        if (mBackgroundThread != null) {
            // After this, data from onCharacteristicChanged is no longer delivered until
            // initBtConnect runs again.
            mBackgroundThread.quit();
        }
    }


    /**
     * 根据蓝牙发送和接收数据
     *
     * @param sendData            : sendData
     * @param sendDataLen         : sendDataLen
     * @param packageSize         ：每个包最多数据包大小
     * @param btRecvDataCallback  : btRecvDataCallback
     * @param bleCommunicateUuids :bleCommunicateUuids 配置的接收和发送的UUID
     * @return 执行状态
     */
    public BluetoothErrCode sendDataRecvByCallback(
            byte[] sendData, int sendDataLen, int packageSize,
            IBluetoothRecvCallback btRecvDataCallback,
            LeBluetoothCommUuids bleCommunicateUuids) {
        BtLog.i(TAG, "sendDataRecvByCallback enter");
        // The callback is stored before subscribing, so a notification that arrives as soon as the
        // descriptor write completes can still be delivered.
        mBtRecvDataCallback = btRecvDataCallback;
        mCommunicateUuids = bleCommunicateUuids;

        // Can block the calling thread for up to 5 s waiting on the descriptor write; returns at
        // once when the same subscription is already confirmed.
        if (!setCharacteristicNotification(true)) {
            return BluetoothErrCode.FT_OPEN_NOTIFY_FAIL;
        }


        return writeData(sendData, sendDataLen, packageSize)
                ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_SEND_DATA_FAIL;
    }

    /**
     * 停止接收数据
     */
    public void stopRecvData() {
        mBtRecvDataCallback = null;
    }

    // 发送数据
    public boolean writeData(byte[] data, int dataLen, int packSize) {
        BtLog.i(TAG, "writeData enter");

        // Logs data.length, not dataLen; a null data array throws here before any check.
        BtLog.i(COMM_TAG, "send len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));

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

        // Uses write-without-response when the characteristic supports it, otherwise acknowledged
        // writes; either way, the loop below waits for onCharacteristicWrite for each chunk.
        if ((gattChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        } else {
            gattChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Requests high connection priority on every call, before the first chunk goes out.
            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        }

        // 按包大小分段写入，每段等待写入回调
        int index = 0;
        while (index < dataLen) {
            // Example: dataLen 45 and packSize 20 give chunks [0,20), [20,40) and [40,45); the
            // last one is cut short by Math.min.
            int end = Math.min(index + packSize, dataLen);
            byte[] value = Arrays.copyOfRange(data, index, end);

            synchronized (sendDataLock) {
                // Reset under the lock before each write, so a true left from the previous chunk
                // cannot count as this chunk's confirmation.
                sendDataSuccess = false;
                // mBluetoothGatt is checked again because destroyBtConnect on another thread may
                // have cleared it since the check above.
                if (gattChar.setValue(value)
                        && mBluetoothGatt != null
                        && mBluetoothGatt.writeCharacteristic(gattChar)) {
                    try {
                        // wait releases sendDataLock, which lets onCharacteristicWrite enter its
                        // synchronized block and notify.
                        sendDataLock.wait(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Stops at the first chunk that the stack does not take, that is not confirmed
                // within 5 s or whose write reports a GATT error.
                if (!sendDataSuccess) {
                    break;
                }
            }
            index += packSize;
        }
        BtLog.i(TAG, "writeData leave");

        // True only when every chunk was confirmed.
        return sendDataSuccess;
    }

    //设置通知
    private boolean setCharacteristicNotification(boolean enabled) {
        BtLog.i(TAG, "setCharacteristicNotification enter");

        if (mCommunicateUuids == null) {
            return false;
        }

        UUID tempNotifyService = mCommunicateUuids.getNotifyService();
        UUID tempNotifyCharacteristic = mCommunicateUuids.getNotifyCharacteristic();
        UUID tempNotifyDescriptors = mCommunicateUuids.getNotifyDescriptors();

        // Skips the GATT work only when both the enabled flag and all three UUIDs match the last
        // confirmed subscription.
        if (isNotificationEnabled == enabled
                && notifyService != null && notifyService.equals(tempNotifyService)
                && notifyCharacteristic != null && notifyCharacteristic.equals(tempNotifyCharacteristic)
                && notifyDescriptors != null && notifyDescriptors.equals(tempNotifyDescriptors)
        ) {
            return true;
        }

        if (mBluetoothGatt != null) {
            BluetoothGattService gattService = mBluetoothGatt.getService(tempNotifyService);
            //如果服务服务返回为null则证明没有找到
            if (gattService != null) {
                BluetoothGattCharacteristic gattChar = gattService.getCharacteristic(tempNotifyCharacteristic);

                // setCharacteristicNotification only turns on local delivery; the descriptor write
                // below is what asks the remote device to send.
                if (gattChar != null
                        && mBluetoothGatt.setCharacteristicNotification(gattChar, enabled)) {

                    synchronized (setNotificationLock) {
                        setNotificationSuccess = false;

                        BluetoothGattDescriptor gattDesc = gattChar.getDescriptor(tempNotifyDescriptors);
                        // Returns false at once, without waiting, when the descriptor is missing
                        // or the stack refuses to start the write.
                        if (gattDesc == null ||
                                !gattDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ||
                                !mBluetoothGatt.writeDescriptor(gattDesc)) {
                            return false;
                        }

                        try {
                            // The wait releases setNotificationLock, so onDescriptorWrite can
                            // enter its synchronized block to notify.
                            setNotificationLock.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The cache is updated only on confirmed success, so after a failure or
                        // timeout the next call tries the full sequence again.
                        if (setNotificationSuccess) {
                            isNotificationEnabled = enabled;
                            notifyService = tempNotifyService;
                            notifyCharacteristic = tempNotifyCharacteristic;
                            notifyDescriptors = tempNotifyDescriptors;
                        }

                        return setNotificationSuccess;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Synchronized on the instance because both caller threads and the GATT callback thread change
     * the state.
     */
    private synchronized void setConnectionState(final BluetoothConnState connectionState) {
        BtLog.i(TAG, "setConnectionState enter");

        mConnectionState = connectionState;
        // The reason is captured now, so a later change to mDisconnectReason does not alter this
        // report.
        final BluetoothDisConnReason disconnectReason = mDisconnectReason;
        // Torn down before btConnect handed in a callback: there is no one to tell.
        if (mBtConnChangedCallback == null) {
            return;
        }

        switch (connectionState) {
            case STATE_DISCONNECTED:
            case STATE_DISCONNECTING:
            case STATE_CONNECTING:
                // The posted task reports the state and reason of this call, not later ones.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BtLog.e(TAG,"更新状态");
                        // Reads the callback field when the task runs on the main thread, not when
                        // it was posted.
                        mBtConnChangedCallback.onBtConnectionStateChanged(
                                baseBluetoothDevice, connectionState, disconnectReason
                        );
                    }
                });
                break;
            case STATE_CONNECTED:
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBtConnChangedCallback.onBtConnectionStateChanged(
                                baseBluetoothDevice, connectionState, null
                        );
                    }
                });
                break;
            default:
                break;
        }
    }

    private void establishConnectionFail() {
        // Set before teardown so the DISCONNECTED report from destroyBtConnect carries
        // CONNECT_FAIL.
        mDisconnectReason = BluetoothDisConnReason.CONNECT_FAIL;
        destroyBtConnect();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                BtLog.i(TAG, "STATE_CONNECTED enter");

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    isSystemConnected = true;
                    // Service discovery is posted 600 ms later on the main-thread handler instead
                    // of starting inside this callback.
                    mUiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }

                    }, 600);
                } else {
                    // A connected event with a non-success status counts as a failed connect.
                    establishConnectionFail();
                }

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // These two statuses end as CONNECT_FAIL; any other disconnect refreshes the cache
                // and reports the current reason, which btConnect and btDisconnect set to
                // DISCONNECT.
                if ((status == 133 || status == 137)) {
                    BtLog.i(TAG, "DISCONNECTED: 0x85 || 0x89");
                    establishConnectionFail();
                } else {
                    BtLog.i(TAG, "STATE_DISCONNECTED enter");
                    //刷新设备缓存的服务列表
                    refreshDeviceCache(gatt);
                    destroyBtConnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BtLog.i(TAG, "onServicesDiscovered enter");
            // The isSystemConnected check drops a discovery result that arrives after teardown and
            // treats it as a failure.
            if (status == BluetoothGatt.GATT_SUCCESS && isSystemConnected) {
                //获取服务列表
                gattServices = mBluetoothGatt.getServices();
                setConnectionState(BluetoothConnState.STATE_CONNECTED);

            } else {
                establishConnectionFail();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BtLog.i(TAG, "onCharacteristicWrite enter");
            // The flag is set before notify, so writeData sees this chunk's result as soon as it
            // wakes.
            sendDataSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            synchronized (sendDataLock) {
                sendDataLock.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BtLog.i(TAG, "onCharacteristicChanged enter");
            final byte[] data = characteristic.getValue();
            BtLog.i(COMM_TAG, "recv len=" + data.length + ",value=" + StrUtil.byteArr2HexStr(data));

            // Arrays.equals compares full content, so only an exact two-byte match is filtered;
            // longer payloads that start with these bytes still pass.
            if (Arrays.equals(data, BONDEDTAG)) {
                return;
            }

            // The data is delivered on the background thread, and the callback field is read when
            // the task runs, so stopRecvData also drops tasks that are already queued.
            mBackgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBtRecvDataCallback != null) {
                        mBtRecvDataCallback.onDataAvailable(baseBluetoothDevice, data, data.length);
                    }
                }
            });
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BtLog.i(TAG, "onDescriptorWrite enter");
            // Same pattern as onCharacteristicWrite: the result is stored first, then the waiter
            // in setCharacteristicNotification is woken.
            setNotificationSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            synchronized (setNotificationLock) {
                setNotificationLock.notify();
            }
        }

    };

    public BluetoothConnState getConnectionState() {
        return mConnectionState;
    }

    /**
     * 刷新设备缓存
     */
    private boolean refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt != null) {
            try {
                // The refresh method is looked up by name through reflection; if it is absent,
                // getMethod throws, and the catch logs the error and falls through to return
                // false.
                Method method = bluetoothGatt.getClass().getMethod("refresh");
                if (null == method) {
                    return false;
                }
                // Unboxes the reflective result, which gives true only when the refresh call
                // reports success.
                return (boolean) method.invoke(bluetoothGatt);
            } catch (Exception e) {
                BtLog.e(TAG, e.toString());
            }
        }
        return false;
    }
}
