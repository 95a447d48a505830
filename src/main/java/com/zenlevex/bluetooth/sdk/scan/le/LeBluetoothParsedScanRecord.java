/*
 * Parses a BLE advertisement into a device name, a list of service UUIDs and manufacturer data
 * keyed by ID. parseFromBytes walks the length-type-value records and dispatches on the type byte.
 * UUID records go through parseUuids, which widens 16- and 32-bit UUIDs to 128 bits. A record that
 * overruns the array, or holds malformed content, makes the whole result null. The getters only
 * return what parseFromBytes stored.
 */
package com.zenlevex.bluetooth.sdk.scan.le;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BLE 广播数据解析结果。广播数据由若干 length-type-value 结构组成（Bluetooth Core Specification,
 * Vol 3, Part C, 11 和 Core Specification Supplement, Part A），这里只取名称、服务 UUID 和厂商数据。
 */
public final class LeBluetoothParsedScanRecord {

    /**
     * Partial and complete UUID lists are collected alike. The code picks each UUID width by
     * comparing type values, so the six list types keep this numeric order.
     */
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_LOCAL_NAME_SHORT = 0x08;
    private static final int DATA_TYPE_LOCAL_NAME_COMPLETE = 0x09;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /**
     * 16 位和 32 位 UUID 都是基础 UUID 0000xxxx-0000-1000-8000-00805F9B34FB 的简写
     */
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;
    /**
     * The low 32 bits of the base UUID's most significant half. A short UUID is shifted into the
     * 32 bits above them.
     */
    private static final long BASE_UUID_MSB_LOW = 0x00001000L;

    /**
     * The complete name if present, otherwise the short name.
     */
    private final String deviceName;
    private final List<ParcelUuid> serviceUuids;
    /**
     * Keyed by the little-endian manufacturer ID. A later record with the same ID replaces an
     * earlier one.
     */
    private final SparseArray<byte[]> manufacturerSpecificData;

    private LeBluetoothParsedScanRecord(String deviceName, List<ParcelUuid> serviceUuids,
                                        SparseArray<byte[]> manufacturerSpecificData) {
        this.deviceName = deviceName;
        this.serviceUuids = serviceUuids;
        this.manufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * 广播中的设备名称（完整名称优先于简称），没有时为 null
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * 广播中的服务 UUID（16、32、128 位均转换为 128 位），没有时为 null
     */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * 指定厂商 ID（数据的前两个字节，小端）下的厂商数据，不含 ID 本身；没有时为 null
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    /**
     * 解析广播数据。长度为 0 的结构表示有效数据结束。
     *
     * @param scanRecord 广播数据
     * @return 解析结果；数据为 null 或某个结构超出数据末尾、内容不完整时为 null
     */
    public static LeBluetoothParsedScanRecord parseFromBytes(byte[] scanRecord) {
        // The null check happens before any work. Every other failure is found inside the loop.
        if (scanRecord == null) {
            return null;
        }

        String shortName = null;
        String completeName = null;
        // Accumulates across all UUID records, in the order the records appear.
        List<ParcelUuid> uuids = new ArrayList<>();
        SparseArray<byte[]> manufacturerData = new SparseArray<>();

        int index = 0;
        while (index < scanRecord.length) {
            // The mask reads the length as unsigned, so a byte of 0xC8 gives 200 rather than -56.
            int length = scanRecord[index] & 0xFF;
            // A zero length ends the walk. Any bytes after it, such as padding, are ignored, and
            // the records already read are kept.
            if (length == 0) {
                break;
            }
            // A record takes 1 + length bytes from index. Example: 02 01 06 at index 0 needs 0 + 1
            // + 2 = 3 bytes, which fits a 3-byte array. A truncated record returns null.
            if (index + 1 + length > scanRecord.length) {
                return null;
            }
            int type = scanRecord[index + 1] & 0xFF;
            // Data starts after the length and type bytes. dataLength excludes the type byte, so a
            // length of 1 gives a record with no data.
            int dataStart = index + 2;
            int dataLength = length - 1;

            switch (type) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    // Types 2 and 3 give 2 bytes, 4 and 5 give 4, and 6 and 7 give 16.
                    int uuidLength = type <= DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE ? 2
                            : type <= DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE ? 4 : 16;
                    if (!parseUuids(scanRecord, dataStart, dataLength, uuidLength, uuids)) {
                        return null;
                    }
                    break;
                case DATA_TYPE_LOCAL_NAME_SHORT:
                    // Decoded as UTF-8. If several records of one name type appear, the last one
                    // wins.
                    shortName = new String(scanRecord, dataStart, dataLength, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_LOCAL_NAME_COMPLETE:
                    completeName = new String(scanRecord, dataStart, dataLength, StandardCharsets.UTF_8);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // The first two data bytes are the ID. A record too short to hold them makes
                    // the whole parse fail.
                    if (dataLength < 2) {
                        return null;
                    }
                    // Little-endian: data bytes 34 12 give ID 0x1234.
                    int manufacturerId = (scanRecord[dataStart] & 0xFF)
                            | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                    // The copy excludes the ID. It is empty when the record holds only the ID.
                    byte[] data = new byte[dataLength - 2];
                    System.arraycopy(scanRecord, dataStart + 2, data, 0, data.length);
                    manufacturerData.put(manufacturerId, data);
                    break;
                default:
                    break;
            }
            // Moves past the length byte and the length bytes it counts.
            index += 1 + length;
        }

        // An empty UUID list becomes null, while the manufacturer data is always a non-null array,
        // empty when no such record appeared.
        return new LeBluetoothParsedScanRecord(completeName != null ? completeName : shortName,
                uuids.isEmpty() ? null : uuids, manufacturerData);
    }

    /**
     * 按小端字节序读出 uuidLength 字节一个的 UUID 列表；数据长度不是其整数倍时返回 false
     */
    private static boolean parseUuids(byte[] scanRecord, int start, int length, int uuidLength,
                                      List<ParcelUuid> uuids) {
        // For example, a 16-bit list with 3 data bytes fails here, and parseFromBytes then returns
        // null.
        if (length % uuidLength != 0) {
            return false;
        }
        // This wrap starts at start and stops at start + length, so the reads cannot run into the
        // next record.
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, start, length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length / uuidLength; i++) {
            if (uuidLength == 16) {
                // A 128-bit UUID is sent little-endian, so the first eight bytes, read as a
                // little-endian long, form the least significant half.
                long lsb = buffer.getLong();
                long msb = buffer.getLong();
                uuids.add(new ParcelUuid(new UUID(msb, lsb)));
            } else {
                // getShort and getInt sign-extend, so the masks keep the value unsigned. Without
                // the mask, FFFF would become -1 and corrupt the high bits.
                long shortUuid = uuidLength == 2 ? buffer.getShort() & 0xFFFFL : buffer.getInt() & 0xFFFFFFFFL;
                // Example: 0x180D becomes msb 0x0000180D00001000, which gives
                // 0000180d-0000-1000-8000-00805f9b34fb.
                uuids.add(new ParcelUuid(new UUID((shortUuid << 32) | BASE_UUID_MSB_LOW, BASE_UUID_LSB)));
            }
        }
        return true;
    }
}
