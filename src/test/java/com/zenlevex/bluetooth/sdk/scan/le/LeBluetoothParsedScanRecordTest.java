package com.zenlevex.bluetooth.sdk.scan.le;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class LeBluetoothParsedScanRecordTest {

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void parsesNamesUuidListsAndManufacturerData() {
        byte[] record = bytes(
                2, 0x01, 0x06,
                3, 0x08, 'F', 'T',
                5, 0x09, 'F', 'T', '_', 'K',
                5, 0x03, 0x0D, 0x18, 0x0F, 0x18,
                5, 0x05, 0x78, 0x56, 0x34, 0x12,
                17, 0x07, 0x45, 0x46, 0x41, 0x53, 0x54, 0x46, 0x01, 0x00, 0xC3, 0x00, 0x01, 0x00, 0x01, 0x00, 0x54, 0x46,
                5, 0xFF, 0x6E, 0x09, 0xAA, 0xBB,
                0, 0, 0);

        LeBluetoothParsedScanRecord parsed = LeBluetoothParsedScanRecord.parseFromBytes(record);

        assertEquals("FT_K", parsed.getDeviceName());
        assertEquals(Arrays.asList(
                new ParcelUuid(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")),
                new ParcelUuid(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")),
                new ParcelUuid(UUID.fromString("12345678-0000-1000-8000-00805f9b34fb")),
                new ParcelUuid(UUID.fromString("46540001-0001-00c3-0001-465453414645"))), parsed.getServiceUuids());
        assertArrayEquals(bytes(0xAA, 0xBB), parsed.getManufacturerSpecificData(0x096E));
        assertNull(parsed.getManufacturerSpecificData(0x006E));
        assertEquals("FT", LeBluetoothParsedScanRecord.parseFromBytes(bytes(3, 0x08, 'F', 'T')).getDeviceName());
    }

    @Test
    public void aRecordCutShortDoesNotParse() {
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(bytes(5, 0x09, 'F', 'T')));
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(bytes(4, 0x03, 0x0D, 0x18, 0x0F)));
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(bytes(2, 0xFF, 0x6E)));
        assertNull(LeBluetoothParsedScanRecord.parseFromBytes(null));
    }
}
