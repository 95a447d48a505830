/*
 * Adapts a classic Bluetooth device to the SDK's device interface. connect checks the environment,
 * then creates and initializes a ClassicBluetoothCommunicate, which opens the socket on a
 * background thread. communicate, stopRecvData and getState all pass through that object. Until a
 * connect has created it, communicate returns FT_BT_NOT_CONNECTED. Instances are made only through
 * ClassicBuilder.
 */
package com.zenlevex.bluetooth.sdk.device.classic;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothUtil.BluetoothUtil;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

/**
 * Each connect creates a new ClassicBluetoothCommunicate and disconnect drops it; with none,
 * getState reports STATE_DISCONNECTED.
 */
public class ClassicBluetoothDevice extends BaseBluetoothDevice {
    private final String TAG = this.getClass().getSimpleName();
    private ClassicBluetoothCommunicate bluetoothCommunicate;
    private IBluetoothRecvCallback bluetoothRecvCallback;
    private BluetoothDeviceType bluetoothDeviceType;
    private BluetoothDevice bluetoothDevice;
    private int btDevRssi;

    /**
     * The device also goes to the base class; the copy kept here serves the name and address
     * lookups.
     */
    private ClassicBluetoothDevice(BluetoothDevice device, BluetoothDeviceType btType, int devRssi) {
        super(device);
        this.bluetoothDevice = device;
        this.bluetoothDeviceType = btType;
        this.btDevRssi = devRssi;
    }

    @Override
    public BluetoothDeviceType getBtType() {
        return bluetoothDeviceType;
    }

    @Override
    public String getDeviceName() {
        // getName itself may return null even when a device is set.
        return bluetoothDevice == null ? "" : bluetoothDevice.getName();
    }

    @Override
    public int getDeviceRssi() {
        return btDevRssi;
    }

    @Override
    public String toString() {
        // With no device, both parts are empty and the result is just the newline.
        return getDeviceName() + "\n" + (bluetoothDevice == null ? "" : bluetoothDevice.getAddress());
    }

    @Override
    public BluetoothErrCode connect(Context context
            , IBluetoothConnCallback iBtConnChangedCallback) {
        BtLog.i(TAG, "LeBluetoothDevice connect enter");
        // A completed connection or one still connecting is kept, and the new callback ignored.
        if (getState() == BluetoothConnState.STATE_CONNECTED
                || getState() == BluetoothConnState.STATE_CONNECTING){
            return BluetoothErrCode.FT_SUCCESS;
        }
        //连接前检查环境
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (eCode != BluetoothErrCode.FT_SUCCESS){
            return eCode;
        }
        // Any earlier object is replaced here, for example one left in STATE_DISCONNECTED by a
        // failed connect.
        bluetoothCommunicate = new ClassicBluetoothCommunicate();
        //初始化蓝牙通讯对象
        BluetoothErrCode errCode = bluetoothCommunicate.initBtConnect(context);
        if (errCode == BluetoothErrCode.FT_SUCCESS){
            //初始化成功，开始建立连接
            return bluetoothCommunicate.btConnect(this,iBtConnChangedCallback);
        }
        // When init fails because of a null context, no adapter or an adapter that is off, the new
        // object stays in the field. Its state is still the default STATE_DISCONNECTED, so a later
        // connect is allowed.
        return errCode;
    }

    @Override
    public void disconnect() {
        // The receiver from the last communicate call is told first, before any socket is closed.
        if (bluetoothRecvCallback != null){
            //终止同时结束通讯
            bluetoothRecvCallback.onConnectionBroken(this);
        }
        if (bluetoothCommunicate != null){
            //断开连接，销毁通讯对象
            bluetoothCommunicate.btDisconnect();
            // Dropped right after teardown is requested, so getState reports disconnected before
            // the DISCONNECTED callback is posted.
            bluetoothCommunicate = null;
        }
    }

    @Override
    public synchronized BluetoothErrCode communicate(byte[] cmdBuffer, int cmdLen,
                                                        IBluetoothRecvCallback recvCallback,
                                                        int readLen, Object obj) {
        // Read once, as disconnect may clear the field meanwhile.
        ClassicBluetoothCommunicate communicate = bluetoothCommunicate;
        if (communicate !=null) {
            // Kept so disconnect can notify the last receiver; synchronized keeps sends from this
            // device in order.
            bluetoothRecvCallback = recvCallback;
            return communicate.sendDataRecvByCallback(cmdBuffer,cmdLen,readLen,recvCallback);
        }
        // Reached before any connect and after disconnect has cleared the field.
        return BluetoothErrCode.FT_BT_NOT_CONNECTED;
    }

    @Override
    public void stopRecvData() {
        // Does nothing when there is no connection object.
        if (bluetoothCommunicate !=null) {
            bluetoothCommunicate.stopRecvData();
        }
    }

    @Override
    public BluetoothConnState getState() {
        // Passes through the communication object's state, which is STATE_CONNECTING from
        // btConnect until the connect thread succeeds or fails.
        return bluetoothCommunicate == null ? BluetoothConnState.STATE_DISCONNECTED : bluetoothCommunicate.getConnectionState();
    }

    /**
     * Collects the device, RSSI and type, with chained setters, before build creates the private
     * constructor's instance.
     */
    public static final class ClassicBuilder {
        private BluetoothDevice mBluetoothDevice;
        private int mBtDevRssi;
        private BluetoothDeviceType mBluetoothDeviceType;

        public ClassicBuilder(BluetoothDevice mBluetoothDevice) {
            this.mBluetoothDevice = mBluetoothDevice;
        }

        public ClassicBuilder setBtDevRssi(int mBtDevRssi) {
            this.mBtDevRssi = mBtDevRssi;
            return this;
        }

        public ClassicBuilder setBluetoothDeviceType(BluetoothDeviceType mBluetoothDeviceType) {
            this.mBluetoothDeviceType = mBluetoothDeviceType;
            return this;
        }

        public ClassicBluetoothDevice build() {
            // An unset RSSI builds as 0 and an unset type as null.
            return new ClassicBluetoothDevice(mBluetoothDevice, mBluetoothDeviceType, mBtDevRssi);
        }
    }
}
