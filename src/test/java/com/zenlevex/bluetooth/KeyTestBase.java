package com.zenlevex.bluetooth;

import com.zenlevex.bluetooth.sdk.scan.BluetoothScan;
import com.zenlevex.bluetooth.stubs.ShadowFTBtKeyNativeApi;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothAdapter;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothDevice;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothGatt;
import com.zenlevex.bluetooth.stubs.StandInHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** The host with its stand-ins; each test starts with Bluetooth on, permissions granted, no key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFTBtKeyNativeApi.class, ShadowStandInBluetoothDevice.class,
        ShadowStandInBluetoothAdapter.class, ShadowStandInBluetoothGatt.class})
public abstract class KeyTestBase {
    /** SELECT with three bytes of data; the stand-in key answers 01 02 03 90 00. */
    protected static final byte[] COMMAND = {0x00, (byte) 0xA4, 0x04, 0x00, 0x03, 0x01, 0x02, 0x03};
    protected static final byte[] REPLY = {0x01, 0x02, 0x03, (byte) 0x90, 0x00};

    @Before
    public void setUpHost() {
        StandInHost.setUp();
    }

    @After
    public void stopScan() {
        BluetoothScan.btCommstopScan();
    }

    /** Keeps the main thread running until the condition holds (10 s of real time at most). */
    protected static void await(BooleanSupplier condition) {
        assertTrue("condition not met in time", StandInHost.until(condition));
    }
}
