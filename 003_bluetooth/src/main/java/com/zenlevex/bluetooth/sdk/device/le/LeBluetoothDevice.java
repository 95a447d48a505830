/*
 * Represents one BLE device found by a scan: it wraps the platform BluetoothDevice together with
 * the RSSI, device type and parsed scan record captured at build time. Instances come only from
 * the nested LeBuilder, because the constructor is private. All connection state lives in the
 * bluetoothCommunicate field. connect creates that field, and disconnect tears it down and sets it
 * to null. getState, communicate, stopRecvData and getGattService delegate to it, or fall back to
 * a disconnected answer when it is null. The receive callback given to communicate is kept so that
 * disconnect can report the broken link to it.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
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

public class LeBluetoothDevice extends BaseBluetoothDevice {

    private final String TAG = getClass().getSimpleName();

    /**
     * Null before the first connect and after disconnect; getState treats null as
     * STATE_DISCONNECTED.
     */
    private LeBluetoothCommunicate bluetoothCommunicate;

    private BluetoothDevice bluetoothDevice;

    private BluetoothDeviceType bluetoothDeviceType;

    private LeBluetoothParsedScanRecord leParsedScanRecord;

    /**
     * Fixed at build time from the scan result; nothing here refreshes it.
     */
    private int btDevRssi;

    /**
     * Set by communicate on a valid request and read only by disconnect, which does not clear it.
     */
    private IBluetoothRecvCallback bluetoothRecvCallback;

    private LeBluetoothDevice(BluetoothDevice bluetoothDevice,
                              BluetoothDeviceType bluetoothDeviceType,
                              int btDevRssi,
                              LeBluetoothParsedScanRecord leParsedScanRecord) {
        super(bluetoothDevice);
        this.bluetoothDevice = bluetoothDevice;
        this.bluetoothDeviceType = bluetoothDeviceType;
        this.leParsedScanRecord = leParsedScanRecord;
        this.btDevRssi = btDevRssi;
    }

    @Override
    public BluetoothDeviceType getBtType() {
        return this.bluetoothDeviceType;
    }

    @Override
    public String getDeviceName() {
        // Prefers the platform device's name and falls back to the scan record's name, then to an
        // empty string when neither object is present.
        return bluetoothDevice == null ? (leParsedScanRecord == null ? "" :
                leParsedScanRecord.getDeviceName()) :
                bluetoothDevice.getName();
    }

    @Override
    public int getDeviceRssi() {
        return this.btDevRssi;
    }

    @Override
    public String toString() {
        // Gives the name and the address on two lines; the address part is empty when no platform
        // device was supplied.
        return getDeviceName() + "\n" + (bluetoothDevice == null ? "" : bluetoothDevice.getAddress());
    }

    public List<BluetoothGattService> getGattService() {
        // Returns null rather than an empty list when not connected, so callers must check for
        // null.
        if (bluetoothCommunicate == null) {
            return null;
        }
        return bluetoothCommunicate.getGattService();
    }

    @Override
    public BluetoothErrCode connect(Context context, IBluetoothConnCallback btConnChangedCallback) {

        BtLog.i(TAG, "LeBluetoothDevice connect enter");

        // An existing connection or attempt is kept as is, so the new callback is not registered.
        if (getState() == BluetoothConnState.STATE_CONNECTED
                || getState() == BluetoothConnState.STATE_CONNECTING) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        // The environment check runs first, and any failure code is passed back unchanged before
        // BLE support is checked.
        BluetoothErrCode eCode = BluetoothUtil.checkBluetoothEnv();
        if (BluetoothErrCode.FT_SUCCESS != eCode) {
            return eCode;
        }

        if (!BluetoothUtil.isSystemSupportBLE(context)) {
            return BluetoothErrCode.FT_BLE_NOT_SUPPORT;
        }
        // Each connect attempt replaces the previous, ended connection object.
        bluetoothCommunicate = new LeBluetoothCommunicate();
        // If initialization fails, that code is returned and btConnect is skipped, but the new
        // connection object stays in the field, so getState then reports its state.
        BluetoothErrCode errCode = bluetoothCommunicate.initBtConnect(context);
        Log.d("fs", "初始化： " + errCode.getValue());
        if (errCode == BluetoothErrCode.FT_SUCCESS) {
            // Hands this device and the caller's state callback to the connection object; the code
            // returned here is what connect returns.
            errCode = bluetoothCommunicate.btConnect(this, btConnChangedCallback);
        }

        return errCode;
    }

    @Override
    public void disconnect() {
        // The stored receive callback is told about the broken connection even when no connection
        // object exists.
        if (bluetoothRecvCallback != null) {
            this.bluetoothRecvCallback.onConnectionBroken(this);
        }
        if (bluetoothCommunicate != null) {
            bluetoothCommunicate.btDisconnect();
            // Clearing the field makes getState report STATE_DISCONNECTED and makes communicate
            // return FT_BT_NOT_CONNECTED until the next connect.
            this.bluetoothCommunicate = null;
        }
    }

    /**
     * Synchronized so that sends on one device do not overlap; disconnect is not synchronized. A
     * uuids argument of any type other than LeBluetoothCommUuids, including null, yields
     * FT_INVALID_PARAMETER without storing the callback.
     */
    @Override
    public synchronized BluetoothErrCode communicate(byte[] sendData,
                                                     int sendDataLen,
                                                     IBluetoothRecvCallback btRecvDataCallback,
                                                     int packageSize,
                                                     Object bleCommunicateUuids) {
        // Read once, as disconnect may clear the field meanwhile.
        LeBluetoothCommunicate communicate = bluetoothCommunicate;
        if (communicate != null) {
            if (bleCommunicateUuids instanceof LeBluetoothCommUuids) {
                // Stored only once the request has passed both checks, so a rejected call leaves
                // the earlier callback in place.
                this.bluetoothRecvCallback = btRecvDataCallback;
                return communicate.sendDataRecvByCallback(sendData,
                        sendDataLen,
                        packageSize,
                        btRecvDataCallback,
                        (LeBluetoothCommUuids) bleCommunicateUuids);
            } else {
                return BluetoothErrCode.FT_INVALID_PARAMETER;
            }
        } else {
            return BluetoothErrCode.FT_BT_NOT_CONNECTED;
        }
    }

    @Override
    public void stopRecvData() {
        // Does nothing when there is no connection.
        if (bluetoothCommunicate != null) {
            bluetoothCommunicate.stopRecvData();
        }
    }

    @Override
    public BluetoothConnState getState() {
        return bluetoothCommunicate == null ? BluetoothConnState.STATE_DISCONNECTED :
                bluetoothCommunicate.getConnectionState();
    }

    /**
     * The only way to create an LeBluetoothDevice. Fields left unset stay null, or 0 for the RSSI.
     */
    public static final class LeBuilder {

        private BluetoothDevice mBluetoothDevice;
        private BluetoothDeviceType mBluetoothDeviceType;
        private int mBtDevRssi;
        private LeBluetoothParsedScanRecord mBleParsedScanRecord;

        public LeBuilder(BluetoothDevice mBluetoothDevice) {
            this.mBluetoothDevice = mBluetoothDevice;
        }

        public LeBuilder setBtDevRssi(int rssi) {
            this.mBtDevRssi = rssi;
            return this;
        }

        public LeBuilder setBluetoothDeviceType(
                BluetoothDeviceType mBluetoothDeviceType) {
            this.mBluetoothDeviceType = mBluetoothDeviceType;
            return this;
        }

        public LeBuilder setBleParsedScanRecord(
                LeBluetoothParsedScanRecord mBleParsedScanRecord) {
            this.mBleParsedScanRecord = mBleParsedScanRecord;
            return this;
        }

        /**
         * Performs no validation. A null device is tolerated by getDeviceName and toString.
         */
        public LeBluetoothDevice build() {
            return new LeBluetoothDevice(mBluetoothDevice,
                    mBluetoothDeviceType,
                    mBtDevRssi,
                    mBleParsedScanRecord);
        }
    }

}
