/*
 * Holds the match criteria for a scan: exact name, name prefix, address, service UUIDs,
 * manufacturer data and an RSSI window. Instances are created only through Builder, which
 * validates the address and the RSSI bounds as they are set. The fields are final, but the UUID
 * list and the byte array are the same objects the builder holds and the getters hand out.
 */
package com.zenlevex.bluetooth.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <p>description：过滤器
 */
public final class BluetoothScanFilter {

    private final String deviceName;
    private final String deviceNamePrefix;
    private final String deviceAddress;
    private final List<ParcelUuid> serviceUuids;
    private final byte[] manufacturerData;
    /**
     * Upper end of the RSSI window in dBm; the builder's default of 0 together with a minimum of
     * -100 spans the whole range that setRssi accepts.
     */
    private final int maxRssi;
    private final int minRssi;

    private BluetoothScanFilter(String name,
                                String namePrefix,
                                String deviceAdd,
                                List<ParcelUuid> uuids,
                                byte[] manufacturerData,
                                int maxRssi,
                                int minRssi) {
        this.deviceName = name;
        this.deviceNamePrefix = namePrefix;
        this.serviceUuids = uuids;
        this.deviceAddress = deviceAdd;
        this.manufacturerData = manufacturerData;
        this.maxRssi = maxRssi;
        this.minRssi = minRssi;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceNamePrefix() {
        return deviceNamePrefix;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }

    public int getDeviceMaxRssi() {
        return maxRssi;
    }

    public int getDeviceMinRssi() {
        return minRssi;
    }

    public static final class Builder {
        private String mDeviceName;
        private String mDeviceNamePrefix;
        private String mDeviceAddress;
        /**
         * Starts empty, and both setServiceUuids overloads append to it rather than replace it, so
         * calling them in turn accumulates UUIDs.
         */
        private List<ParcelUuid> mServiceUuids = new ArrayList<>();
        private byte[] mManufacturerData;
        private int mMaxRssi = 0;
        private int mMinRssi = -100;

        public Builder setDeviceName(String deviceName) {
            mDeviceName = deviceName;
            return this;
        }

        public Builder setDeviceNamePrefix(String deviceNamePrefix) {
            mDeviceNamePrefix = deviceNamePrefix;
            return this;
        }

        public Builder setDeviceAddress(String deviceAddress) {
            // Null is allowed and clears the address. A non-null value must pass the platform's
            // check for an upper-case, colon-separated six-byte address, or
            // IllegalArgumentException is thrown.
            if (deviceAddress != null && !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                throw new IllegalArgumentException("invalid device address " + deviceAddress);
            }
            mDeviceAddress = deviceAddress;
            return this;
        }

        public Builder setServiceUuids(String[] serviceUuids) {
            if (serviceUuids != null && serviceUuids.length > 0) {
                for (String serviceUuid : serviceUuids) {
                    // UUID.fromString throws IllegalArgumentException on a malformed string, and
                    // the entries added before it stay in the list.
                    mServiceUuids.add(new ParcelUuid(UUID.fromString(serviceUuid)));
                }
            }
            return this;
        }

        public Builder setServiceUuids(UUID[] serviceUuids) {
            if (serviceUuids != null && serviceUuids.length > 0) {
                for (UUID serviceUuid : serviceUuids) {
                    mServiceUuids.add(new ParcelUuid(serviceUuid));
                }
            }
            return this;
        }


        public Builder setManufacturerData(byte[] manufacturerData) {
            // The array is kept by reference, not copied.
            mManufacturerData = manufacturerData;
            return this;
        }

        public Builder setRssi(int mMaxRssi, int mMinRssi) {
            // The maximum must be at least the minimum, and both values must lie in -100..0. For
            // example, (-40, -80) is accepted, (-80, -40) fails the order check, and (10, -50)
            // fails because the maximum is above 0.
            if (mMaxRssi < mMinRssi) {
                throw new IllegalArgumentException("invalid rssi value");
            } else {
                if (mMaxRssi < -100 || mMaxRssi > 0) {
                    throw new IllegalArgumentException("invalid rssi value");
                }
                if (mMinRssi < -100 || mMinRssi > 0) {
                    throw new IllegalArgumentException("invalid rssi value");
                }
                this.mMaxRssi = mMaxRssi;
                this.mMinRssi = mMinRssi;
                return this;
            }
        }

        /**
         * The builder's list is passed directly to the filter, so every filter built from one
         * builder shares that list and sees later additions to it.
         */
        public BluetoothScanFilter build() {
            return new BluetoothScanFilter(mDeviceName,
                    mDeviceNamePrefix,
                    mDeviceAddress,
                    mServiceUuids,
                    mManufacturerData,
                    mMaxRssi,
                    mMinRssi);
        }
    }
}
