package com.zenlevex.bluetooth.sdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.key.FTBleKeyUUIDs;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Scanning with filters, LE and classic, as both doors use it. */
public class BluetoothScanTest extends KeyTestBase {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private static final class Recorder implements IBluetoothScanCallback {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        volatile boolean offMainLooper;

        long count(String event) {
            return events.stream().filter(event::equals).count();
        }

        @Override
        public void onScanStarted() {
            events.add("started");
        }

        @Override
        public void onScanDevice(BaseBluetoothDevice device) {
            offMainLooper |= Looper.myLooper() != Looper.getMainLooper();
            events.add(device.getDeviceName() + " " + device.getBluetoothDevice().getAddress());
        }

        @Override
        public void onScanStopped() {
            events.add("stopped");
        }
    }

    private static Recorder scan(BluetoothDeviceType type, int seconds, BluetoothScanFilter... filters) {
        Recorder recorder = new Recorder();
        assertEquals(BluetoothErrCode.FT_SUCCESS, BluetoothScan.btCommStartScan(StandInHost.app(), type, seconds,
                Arrays.asList(filters), recorder));
        return recorder;
    }

    /** The LE scan callbacks that the SDK registered with the platform scanner. */
    private static List<ScanCallback> leScanCallbacks() {
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        return new ArrayList<>(scanner.getScanCallbacks());
    }

    private static boolean reports(BluetoothScanFilter filter) {
        Recorder recorder = filter == null ? scan(BluetoothDeviceType.BLUETOOTH_LE, 0)
                : scan(BluetoothDeviceType.BLUETOOTH_LE, 0, filter);
        StandInHost.pump(100);
        BluetoothScan.btCommstopScan();
        return recorder.events.size() > 2;
    }

    @Test
    public void leScanReportsAKeyOncePerAdvertisementOnTheMainLooper() {
        StandInKey key = StandInKey.le("FT_KEY1", ADDRESS);
        key.advertise();
        Recorder recorder = scan(BluetoothDeviceType.BLUETOOTH_LE, 30,
                new BluetoothScanFilter.Builder().setDeviceName("FT_KEY1").build(),
                new BluetoothScanFilter.Builder().setServiceUuids(new UUID[]{StandInKey.SERVICE}).build());
        await(() -> recorder.count("FT_KEY1 " + ADDRESS) == 1);
        key.advertise();
        await(() -> recorder.count("FT_KEY1 " + ADDRESS) == 2);
        // A result without an advertisement record is passed over.
        leScanCallbacks().get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(key.device, null, -50, 0));
        StandInHost.pump(100);

        BluetoothScan.btCommstopScan();

        assertEquals(Arrays.asList("started", "FT_KEY1 " + ADDRESS, "FT_KEY1 " + ADDRESS, "stopped"), recorder.events);
        assertFalse(recorder.offMainLooper);
    }

    @Test
    public void leFiltersRejectWhatDiffers() {
        StandInKey key = StandInKey.le(" FT_KEY1 ", ADDRESS);
        key.advertise();

        assertTrue(reports(null));
        assertTrue(reports(new BluetoothScanFilter.Builder().setDeviceName("FT_KEY1").build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setDeviceName("FT_KEY2").build()));
        assertTrue(reports(new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setDeviceNamePrefix("JK_").build()));
        assertTrue(reports(new BluetoothScanFilter.Builder().setDeviceAddress(ADDRESS).build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setDeviceAddress("00:11:22:33:44:56").build()));
        assertTrue(reports(new BluetoothScanFilter.Builder().setManufacturerData(new byte[]{1, 2}).build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setManufacturerData(new byte[]{1, 3}).build()));
        assertTrue(reports(new BluetoothScanFilter.Builder()
                .setServiceUuids(new UUID[]{FTBleKeyUUIDs.C4_SERVICE, StandInKey.SERVICE}).build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setServiceUuids(new UUID[]{FTBleKeyUUIDs.C4_SERVICE}).build()));
        assertTrue(reports(new BluetoothScanFilter.Builder().setRssi(-50, -50).build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setRssi(-51, -60).build()));
        assertFalse(reports(new BluetoothScanFilter.Builder().setRssi(-40, -49).build()));
    }

    @Test
    public void leScanEndsAfterItsDurationOrOnceWhenStopped() {
        Recorder timed = scan(BluetoothDeviceType.BLUETOOTH_LE, 1);
        StandInHost.pump(900);
        assertEquals(0, timed.count("stopped"));
        StandInHost.pump(200);
        assertEquals(1, timed.count("stopped"));

        Recorder stopped = scan(BluetoothDeviceType.BLUETOOTH_LE, 1);
        StandInHost.pump(100);
        BluetoothScan.btCommstopScan();
        StandInHost.pump(2000);
        assertEquals(1, stopped.count("stopped"));

        // A scan that the platform fails ends too, and the next start scans again.
        Recorder failed = scan(BluetoothDeviceType.BLUETOOTH_LE, 30);
        leScanCallbacks().get(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertEquals(1, failed.count("stopped"));
        assertTrue(leScanCallbacks().isEmpty());
        scan(BluetoothDeviceType.BLUETOOTH_LE, 30);
        assertEquals(1, leScanCallbacks().size());
    }

    @Test
    public void classicDiscoveryReportsNamedDevicesInsideTheRssiRange() {
        StandInKey.classic("FT_KEY2", ADDRESS).advertise();
        Recorder recorder = scan(BluetoothDeviceType.BLUETOOTH_CLASSIC, 30,
                new BluetoothScanFilter.Builder().setDeviceNamePrefix("FT_").setRssi(-40, -60).build());
        StandInKey.classic(null, "00:11:22:33:44:77").advertise();
        StandInKey.classic("JK_KEY", "00:11:22:33:44:99").advertise();
        StandInKey far = StandInKey.classic("FAR", "00:11:22:33:44:88");
        far.rssi = -70;
        far.advertise();
        StandInHost.pump(100);

        BluetoothScan.btCommstopScan();
        StandInHost.pump(100);

        assertEquals(Arrays.asList("started", "FT_KEY2 " + ADDRESS, "stopped"), recorder.events);
    }

    @Test
    public void filterBuilderRefusesAMalformedAddressAndBadRssiRanges() {
        BluetoothScanFilter.Builder builder = new BluetoothScanFilter.Builder();
        assertThrows(IllegalArgumentException.class, () -> builder.setDeviceAddress("00:11:22:aa:bb:cc"));
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(1, -50));
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(-50, -101));
        assertThrows(IllegalArgumentException.class, () -> builder.setRssi(-80, -40));
    }
}
