package com.zenlevex.bluetooth.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the stand-in key: Robolectric's BluetoothGatt shadow, whose writeCharacteristic refuses
 * the write that the StandInKey at that address marks busy, as a stack that cannot queue it does.
 * Other writes behave as the plain shadow makes them.
 */
@Implements(BluetoothGatt.class)
public class ShadowStandInBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt realGatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInKey key = StandInKey.KEYS.get(realGatt.getDevice().getAddress());
        return (key == null || !key.refusesWrite()) && super.writeCharacteristic(characteristic);
    }
}
