package com.zenlevex.bluetooth.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stand-in for what the host's Bluetooth stack broadcasts and Robolectric's adapter shadow does
 * not: ACTION_DISCOVERY_STARTED and ACTION_FOUND for each advertising classic stand-in key when
 * discovery starts, ACTION_DISCOVERY_FINISHED when it is cancelled, and ACTION_STATE_CHANGED when
 * Bluetooth is switched on. {@link #refuseEnable} makes enable() give false, as a user's refusal
 * does; {@link #enableFails} makes the adapter go back to STATE_OFF after enable() started.
 */
@Implements(BluetoothAdapter.class)
public class ShadowStandInBluetoothAdapter extends ShadowBluetoothAdapter {
    public static volatile boolean refuseEnable;
    public static volatile boolean enableFails;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        StandInKey.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        StandInKey.foundAll();
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean wasDiscovering = isDiscovering();
        super.cancelDiscovery();
        if (wasDiscovering) {
            StandInKey.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return true;
    }

    @Implementation
    @Override
    protected boolean enable() {
        if (refuseEnable) {
            return false;
        }
        boolean wasEnabled = isEnabled();
        if (!enableFails) {
            super.enable();
        }
        if (!wasEnabled) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_TURNING_ON);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE,
                    enableFails ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON);
            StandInKey.broadcast(intent);
        }
        return true;
    }
}
