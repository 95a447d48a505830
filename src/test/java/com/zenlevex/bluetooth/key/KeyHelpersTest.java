/*
 * Tests two key-side helpers. FTBleKeyUUIDs.configUUIDs picks a key family from GATT services and
 * stores its service, write and notify UUIDs in static fields. FTBtKeyRecvSyncHelper works as a
 * future that a receive event completes with a result code, or that times out.
 */
package com.zenlevex.bluetooth.key;

import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The key family from the GATT services, and the wait for a synchronous reply. */
@RunWith(RobolectricTestRunner.class)
public class KeyHelpersTest {

    /**
     * Builds a primary service with no characteristics. The test relies only on the service UUIDs.
     */
    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    @Test
    public void configUUIDsTakesTheFirstKnownServiceAndKeepsThemOtherwise() {
        // A service UUID that FTBleKeyUUIDs does not know, used as a non-matching entry.
        UUID unknown = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        // The unknown service is skipped, and the first known one, C4, is taken even though NEW_C3
        // follows it.
        assertTrue(FTBleKeyUUIDs.configUUIDs(Arrays.asList(service(unknown), service(FTBleKeyUUIDs.C4_SERVICE),
                service(FTBleKeyUUIDs.NEW_C3_SERVICE))));
        // These fields are static, so their values outlive this call and are shared with any later
        // use in the same JVM.
        assertEquals(FTBleKeyUUIDs.C4_SERVICE, FTBleKeyUUIDs.serviceUUID);
        assertEquals(FTBleKeyUUIDs.C4_CHAR_WRITE, FTBleKeyUUIDs.writeCharUUID);
        assertEquals(FTBleKeyUUIDs.C4_CHAR_NOTIF, FTBleKeyUUIDs.notifyCharUUID);

        // A failed call returns false. The check on the write UUID afterwards shows that none of
        // the three failures changed the C4 fields.
        assertFalse(FTBleKeyUUIDs.configUUIDs(Collections.singletonList(service(unknown))));
        assertFalse(FTBleKeyUUIDs.configUUIDs(Collections.<BluetoothGattService>emptyList()));
        assertFalse(FTBleKeyUUIDs.configUUIDs(null));
        assertEquals(FTBleKeyUUIDs.C4_CHAR_WRITE, FTBleKeyUUIDs.writeCharUUID);
    }

    @Test
    public void recvSyncHelperEndsTheWaitWithTheReplyOrItsFault() throws Exception {
        FTBtKeyRecvSyncHelper reply = new FTBtKeyRecvSyncHelper();
        // The event arrives before get, so the result is kept and get returns it at once.
        reply.onDataAvailable(null, new byte[]{1, 2, (byte) 0x90, 0}, 4);
        FTBtKeyRecvSyncHelper.RecvData data = reply.get(100, TimeUnit.MILLISECONDS);
        assertEquals(FTBtKeyErrCode.FT_BTKey_SUCCESS, data.getResultCode());
        assertArrayEquals(new byte[]{1, 2, (byte) 0x90, 0}, Arrays.copyOf(data.getResultData(), data.getResultLength()));

        FTBtKeyRecvSyncHelper tooLong = new FTBtKeyRecvSyncHelper();
        // 9000 bytes is more than the helper accepts, so it completes with RECV_BUF_SMALL rather
        // than data.
        tooLong.onDataAvailable(null, new byte[9000], 9000);
        assertEquals(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL, tooLong.get(100, TimeUnit.MILLISECONDS).getResultCode());

        FTBtKeyRecvSyncHelper broken = new FTBtKeyRecvSyncHelper();
        // A broken link completes the wait with NOT_CONNECTED.
        broken.onConnectionBroken(null);
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED, broken.get(100, TimeUnit.MILLISECONDS).getResultCode());

        // With no event, get throws TimeoutException after 50 ms rather than returning a result
        // code.
        assertThrows(TimeoutException.class, () -> new FTBtKeyRecvSyncHelper().get(50, TimeUnit.MILLISECONDS));
    }
}
