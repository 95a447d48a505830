package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothDevice;

/**
 * A key found by a scan, as the Java API hands it out. Two instances are equal when they wrap the
 * same BluetoothDevice, so a new instance built for the same device finds the same map entry.
 */
public class FTBluetoothDevice {
    private final BluetoothDevice bluetoothDevice;

    private FTBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FTBluetoothDevice)) {
            return false;
        }
        BluetoothDevice other = ((FTBluetoothDevice) o).bluetoothDevice;
        return bluetoothDevice == null ? other == null : bluetoothDevice.equals(other);
    }

    @Override
    public int hashCode() {
        return bluetoothDevice == null ? 0 : bluetoothDevice.hashCode();
    }

    public static final class Builder {
        private final BluetoothDevice mBluetoothDevice;

        public Builder(BluetoothDevice bluetoothDevice) {
            this.mBluetoothDevice = bluetoothDevice;
        }

        public FTBluetoothDevice build() {
            return new FTBluetoothDevice(mBluetoothDevice);
        }
    }
}
