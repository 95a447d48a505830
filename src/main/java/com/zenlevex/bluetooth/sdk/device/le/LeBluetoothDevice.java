/*
 * Wraps one scanned BLE device and hands all link work to a LeBluetoothCommunicate held in
 * bluetoothCommunicate. connect checks the Bluetooth environment and BLE support, then runs
 * initBtConnect and btConnect on a new instance. getState, communicate and stopRecvData all read
 * that field, so they report or act as disconnected until connect has created it and again once
 * disconnect clears it. communicate needs a connected link and LeBluetoothCommUuids; it enables
 * notifications and then writes the data in chunks. LeBuilder gathers the scan results that the
 * private constructor takes.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.scan.le.LeBluetoothParsedScanRecord;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.List;

/**
 * A BLE device from a scan. Each connect builds a new LeBluetoothCommunicate, and disconnect
 * discards it.
 */
public class LeBluetoothDevice extends BaseBluetoothDevice {

    private final String TAG = getClass().getSimpleName();
    private BluetoothDevice bluetoothDevice;
    private LeBluetoothParsedScanRecord leParsedScanRecord;
    private BluetoothDeviceType bluetoothDeviceType;
    private int btDevRssi;
    /**
     * Null until connect and again after disconnect; the connection state lives inside this
     * object, not in the device.
     */
    private LeBluetoothCommunicate bluetoothCommunicate;
    /**
     * The last receive callback passed to communicate, kept so disconnect can tell it the link is
     * broken.
     */
    private IBluetoothRecvCallback bluetoothRecvCallback;

    /**
     * Private, so instances come only from LeBuilder.
     */
    private LeBluetoothDevice(BluetoothDevice bluetoothDevice,
                              BluetoothDeviceType deviceType,
                              int btDevRssi,
                              LeBluetoothParsedScanRecord leParsedScanRecord) {

        super(bluetoothDevice);
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothDeviceType = deviceType;
        this.leParsedScanRecord = leParsedScanRecord;
        this.btDevRssi = btDevRssi;

    }

    @Override
    public BluetoothDeviceType getBtType() {
        return bluetoothDeviceType;
    }

    @Override
    public String getDeviceName() {
        // Prefers the system's device name. If that is empty, it falls back to the scan-record
        // name, or to "" when there is no record.
        if (bluetoothDevice != null && !TextUtils.isEmpty(bluetoothDevice.getName())) {
            return bluetoothDevice.getName();
        }
        return leParsedScanRecord == null ? "" : leParsedScanRecord.getDeviceName();
    }

    @Override
    public int getDeviceRssi() {
        return btDevRssi;
    }

    /**
     * 让设备名字和设备MAC地址换行显示
     */
    @Override
    public String toString() {
        // With no BluetoothDevice the second line is empty, so the text still has exactly one line
        // break.
        return this.getDeviceName() + "\n" + (bluetoothDevice == null ? "" : bluetoothDevice.getAddress());
    }

    /**
     * 对外做的拿到该设备的服务列表
     */
    public List<BluetoothGattService> getGattService() {
        // Null before connect and after disconnect. Otherwise it holds the list from the last
        // successful service discovery.
        return bluetoothCommunicate == null ? null : bluetoothCommunicate.getGattService();
    }

    /**
     * 连接设备
     */
    @Override
    public BluetoothErrCode connect(Context context, IBluetoothConnCallback btConnChangedCallback) {
        BtLog.i(TAG, "LeBluetoothDevice connect enter");
        // An existing connection or attempt is kept, and the new callback is ignored.
        if (getState() == BluetoothConnState.STATE_CONNECTED
                || getState() == BluetoothConnState.STATE_CONNECTING) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        // Any failure code from the environment check is returned unchanged, and no
        // LeBluetoothCommunicate is created.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS) {
            return eCode;
        }

        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        //初始化蓝牙通信功能
        bluetoothCommunicate = new LeBluetoothCommunicate();
        BluetoothErrCode errCode = bluetoothCommunicate.initBtConnect(context);
        Log.d("fs", "初始化： " + errCode.getValue());
        if (errCode != BluetoothErrCode.FT_SUCCESS) {
            return errCode;
        }

        // FT_SUCCESS here only means connectGatt was started. Later states reach
        // btConnChangedCallback through a handler on the context's main looper.
        return bluetoothCommunicate.btConnect(this, btConnChangedCallback);
    }

    /**
     * 断开蓝牙连接。
     */
    @Override
    public void disconnect() {
        // The receive callback hears of the break before btDisconnect starts closing the link.
        if (bluetoothRecvCallback != null) {
            bluetoothRecvCallback.onConnectionBroken(this);
        }
        if (bluetoothCommunicate != null) {
            bluetoothCommunicate.btDisconnect();
            // Nulled right away, so getState reports DISCONNECTED and communicate returns
            // FT_BT_NOT_CONNECTED even before the link has finished closing.
            bluetoothCommunicate = null;
        }
    }

    /**
     * Synchronized on this device, so two communicate calls through it never interleave their
     * notification setup and chunked writes.
     */
    @Override
    public synchronized BluetoothErrCode communicate(byte[] sendData,
                                                     int sendDataLen,
                                                     IBluetoothRecvCallback btRecvDataCallback,
                                                     int packageSize,
                                                     Object bleCommunicateUuids) {
        // Read once, as disconnect may clear the field meanwhile.
        LeBluetoothCommunicate communicate = bluetoothCommunicate;
        if (communicate == null) {
            return BluetoothErrCode.FT_BT_NOT_CONNECTED;
        } else if(bleCommunicateUuids instanceof LeBluetoothCommUuids){
            // Stored before sending, so disconnect can still reach it even if the send fails.
            bluetoothRecvCallback = btRecvDataCallback;
            return communicate.sendDataRecvByCallback(
                    sendData, sendDataLen, packageSize, btRecvDataCallback, (LeBluetoothCommUuids) bleCommunicateUuids
            );
        } else{
            // A null or wrongly typed UUID object is rejected before notifications are touched or
            // any data is written.
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
    }

    //停止接收
    @Override
    public void stopRecvData() {
        // Before connect or after disconnect there is no receive callback to clear, so nothing
        // happens.
        if( bluetoothCommunicate != null) {
            bluetoothCommunicate.stopRecvData();
        }
    }

    //蓝牙连接状态
    @Override
    public BluetoothConnState getState() {
        // Once connect has created the communicate object, this moves to STATE_CONNECTED only
        // after service discovery succeeds, not when the link itself comes up.
        return bluetoothCommunicate == null
                ? BluetoothConnState.STATE_DISCONNECTED
                : bluetoothCommunicate.getConnectionState();
    }

    /**
     * RSSI defaults to 0, and the type and scan record default to null when not set.
     */
    public static final class LeBuilder {
        private BluetoothDevice mBluetoothDevice;
        private int mBtDevRssi;
        private BluetoothDeviceType mBluetoothDeviceType;
        private LeBluetoothParsedScanRecord mBleParsedScanRecord;


        /**
         * The device is stored as given, with no null check; getDeviceName and toString handle a
         * null device.
         */
        public LeBuilder(BluetoothDevice mBluetoothDevice) {
            this.mBluetoothDevice = mBluetoothDevice;
        }


        public LeBuilder setBtDevRssi(int mBtDevRssi) {
            this.mBtDevRssi = mBtDevRssi;
            return this;
        }

        public LeBuilder setBluetoothDeviceType(BluetoothDeviceType mBluetoothDeviceType) {
            this.mBluetoothDeviceType = mBluetoothDeviceType;
            return this;
        }

        public LeBuilder setBleParsedScanRecord(LeBluetoothParsedScanRecord mBleParsedScanRecord) {
            this.mBleParsedScanRecord = mBleParsedScanRecord;
            return this;
        }

        /**
         * Each call makes a new unconnected device from the current builder values, so the builder
         * can be reused.
         */
        public LeBluetoothDevice build() {
            return new LeBluetoothDevice(mBluetoothDevice,
                    mBluetoothDeviceType,
                    mBtDevRssi,
                    mBleParsedScanRecord);

        }

    }

}
