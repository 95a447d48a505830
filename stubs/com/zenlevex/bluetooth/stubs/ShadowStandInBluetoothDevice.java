package com.zenlevex.bluetooth.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Part of the stand-in key: Robolectric's BluetoothDevice shadow, with the three calls that reach
 * a key handed to the StandInKey at that address (pairing, a GATT link, an RFCOMM socket of its
 * own). Other devices behave as the plain shadow makes them.
 */
@Implements(BluetoothDevice.class)
public class ShadowStandInBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    private StandInKey key() {
        return StandInKey.KEYS.get(realDevice.getAddress());
    }

    @Implementation
    @Override
    protected boolean createBond() {
        StandInKey key = key();
        return key != null ? key.createBond() : super.createBond();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        StandInKey key = key();
        if (key != null) {
            key.onGattConnect(gatt);
        }
        return gatt;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        StandInKey key = key();
        if (key == null) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        key.onRfcommSocket(socket);
        return socket;
    }
}
