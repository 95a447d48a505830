/*
 * Runs LE and classic device links through connect, data exchange and disconnect. The tests use
 * the device wrappers and also reuse single LeBluetoothCommunicate and ClassicBluetoothCommunicate
 * objects. The Recorder gets both the connection callback and the receive callback and turns state
 * changes into strings that carry the disconnect reason. communicate is passed a chunk size and,
 * for LE only, KEY_UUIDS, and it runs inside StandInHost.call. The tests look at the StandInKey's
 * recorded writes and socket and at Robolectric GATT shadows to check what reached the key.
 * Failure is also driven from that side, by making the key refuse, stay silent, drop the link or
 * close its stream.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.bluetooth.BluetoothGatt;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothCommunicate;
import com.zenlevex.bluetooth.sdk.device.classic.ClassicBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommUuids;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothCommunicate;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** LE and classic device links, connect to disconnect. */
public class DeviceLinkTest extends KeyTestBase {
    /**
     * Built from StandInKey's service, write, notify and descriptor UUIDs, with two slots left
     * null.
     */
    private static final LeBluetoothCommUuids KEY_UUIDS = new LeBluetoothCommUuids(StandInKey.SERVICE, null,
            StandInKey.SERVICE, StandInKey.WRITE, null, StandInKey.NOTIFY, StandInKey.CCCD);

    /** Link events and received data, as the doors' callbacks get them. */
    private static final class Recorder implements IBluetoothConnCallback, IBluetoothRecvCallback {
        final List<String> states = Collections.synchronizedList(new ArrayList<String>());
        final List<byte[]> received = Collections.synchronizedList(new ArrayList<byte[]>());
        /**
         * Volatile because it is set from a callback and read by the test thread.
         */
        volatile boolean broken;

        boolean has(String state) {
            return states.contains(state);
        }

        @Override
        public void onBtConnectionStateChanged(BaseBluetoothDevice device, BluetoothConnState state,
                                               BluetoothDisConnReason reason) {
            // For example, STATE_DISCONNECTED with reason DISCONNECT gives "STATE_DISCONNECTED
            // DISCONNECT"; STATE_CONNECTED gives "STATE_CONNECTED" whatever the reason.
            states.add(state + (reason == null || state != BluetoothConnState.STATE_DISCONNECTED ? "" : " " + reason));
        }

        @Override
        public void onConnectionBroken(BaseBluetoothDevice device) {
            broken = true;
        }

        @Override
        public void onDataAvailable(BaseBluetoothDevice device, byte[] data, int length) {
            // Keeps only the first length bytes, so each entry is its own array and is no longer
            // tied to the buffer passed in.
            received.add(Arrays.copyOf(data, length));
        }
    }

    private static LeBluetoothDevice le(StandInKey key) {
        return new LeBluetoothDevice.LeBuilder(key.device).setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_LE).build();
    }

    private static BaseBluetoothDevice connected(BaseBluetoothDevice device, Recorder recorder) {
        assertEquals(BluetoothErrCode.FT_SUCCESS, device.connect(StandInHost.app(), recorder));
        await(() -> recorder.has("STATE_CONNECTED"));
        return device;
    }

    /**
     * LE links get KEY_UUIDS; classic links pass null.
     */
    private static BluetoothErrCode communicate(BaseBluetoothDevice device, byte[] command, Recorder recorder,
                                                int packageSize, Object uuids) {
        return StandInHost.call(() -> device.communicate(command, command.length, recorder, packageSize, uuids));
    }

    @Test
    public void leLinkConnectsAfterServiceDiscoveryAndWritesInChunks() {
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        LeBluetoothDevice device = le(key);
        Recorder recorder = new Recorder();
        assertEquals(BluetoothErrCode.FT_SUCCESS, device.connect(StandInHost.app(), recorder));
        // After 400 ms the link is still CONNECTING, because connected is reported only after
        // service discovery.
        StandInHost.pump(400);
        assertEquals(BluetoothConnState.STATE_CONNECTING, device.getState());
        await(() -> recorder.has("STATE_CONNECTED"));
        assertEquals(StandInKey.SERVICE, device.getGattService().get(0).getUuid());

        byte[] command = new byte[45];
        command[4] = 40;
        command[44] = 7;
        // 45 bytes at a chunk size of 20 go out as writes of 20, 20 and 5 bytes.
        assertEquals(BluetoothErrCode.FT_SUCCESS, communicate(device, command, recorder, 20, KEY_UUIDS));

        assertEquals(Arrays.asList(20, 20, 5), Arrays.asList(key.writes.get(0).length, key.writes.get(1).length,
                key.writes.get(2).length));
        await(() -> !recorder.received.isEmpty());
        assertEquals(42, recorder.received.get(0).length);
        assertEquals(7, recorder.received.get(0)[39]);

        // The stack does not take the second chunk of the next command: nothing more is sent.
        key.busyWrite = 4;
        // With the stack refusing a chunk, communicate fails with FT_SEND_DATA_FAIL.
        assertEquals(BluetoothErrCode.FT_SEND_DATA_FAIL, communicate(device, COMMAND, recorder, 3, KEY_UUIDS));
        // The write count stays at four, so no chunks go out after the refused one.
        assertEquals(4, key.writes.size());
    }

    @Test
    public void leNotificationsReachTheReceiveCallbackExceptTheBondedTag() {
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        Recorder recorder = new Recorder();
        BaseBluetoothDevice device = connected(le(key), recorder);
        assertEquals(BluetoothErrCode.FT_SUCCESS, communicate(device, COMMAND, recorder, 20, KEY_UUIDS));

        // The two-byte notification must not reach the receive callback, while the three-byte one
        // that follows does.
        key.send(new byte[]{0x50, 0x03});
        key.send(new byte[]{0x50, 0x03, 0x01});

        await(() -> recorder.received.size() == 2);
        // Pumps further and rechecks the count, so a late delivery of the two-byte notification
        // would still be caught.
        StandInHost.pump(100);
        assertArrayEquals(REPLY, recorder.received.get(0));
        assertArrayEquals(new byte[]{0x50, 0x03, 0x01}, recorder.received.get(1));
        assertEquals(2, recorder.received.size());
    }

    @Test
    public void leLinkFailuresEndAsConnectFail() {
        StandInKey refusing = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        refusing.link = StandInKey.Link.FAIL;
        Recorder refused = new Recorder();
        le(refusing).connect(StandInHost.app(), refused);
        await(() -> refused.has("STATE_DISCONNECTED CONNECT_FAIL"));

        // One link object that failed once reports the loss of its next link as a disconnect.
        LeBluetoothCommunicate link = new LeBluetoothCommunicate();
        Recorder again = new Recorder();
        // initBtConnect comes before each btConnect on the reused link object.
        link.initBtConnect(StandInHost.app());
        link.btConnect(le(refusing), again);
        await(() -> again.has("STATE_DISCONNECTED CONNECT_FAIL"));
        refusing.link = StandInKey.Link.ACCEPT;
        again.states.clear();
        link.initBtConnect(StandInHost.app());
        link.btConnect(le(refusing), again);
        await(() -> again.has("STATE_CONNECTED"));
        refusing.dropLink();
        // After an established link drops, the reason is DISCONNECT, not the CONNECT_FAIL left
        // over from the earlier attempt.
        await(() -> again.has("STATE_DISCONNECTED DISCONNECT"));

        StandInKey failingDiscovery = StandInKey.le("FT_KEY2", "00:11:22:33:44:66");
        Recorder failed = new Recorder();
        le(failingDiscovery).connect(StandInHost.app(), failed);
        // Gives the link time to create its GATT before the test takes it from the device's
        // shadow.
        StandInHost.pump(300);
        BluetoothGatt gatt = ((ShadowBluetoothDevice) Shadow.extract(failingDiscovery.device)).getBluetoothGatts().get(0);
        ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        await(() -> failed.has("STATE_DISCONNECTED CONNECT_FAIL"));
        // A further 600 ms, so a CONNECTED reported after the failure would be caught.
        StandInHost.pump(600);
        assertFalse(failed.has("STATE_CONNECTED"));
    }

    @Test
    public void leDisconnectEndsAsDisconnectAndTellsTheReceiveCallback() {
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        Recorder recorder = new Recorder();
        BaseBluetoothDevice device = connected(le(key), recorder);
        // Registers the recorder as the receive callback too, which is why disconnect below sets
        // broken.
        communicate(device, COMMAND, recorder, 20, KEY_UUIDS);

        device.disconnect();

        await(() -> recorder.has("STATE_DISCONNECTED DISCONNECT"));
        assertTrue(recorder.broken);
        assertEquals(BluetoothConnState.STATE_DISCONNECTED, device.getState());

        // Torn down before any connect: nothing to close and no one to tell.
        LeBluetoothCommunicate unused = new LeBluetoothCommunicate();
        // Initializing alone succeeds; disconnecting afterwards must not report anything.
        assertEquals(BluetoothErrCode.FT_SUCCESS, unused.initBtConnect(StandInHost.app()));
        unused.btDisconnect();
        StandInHost.pump(100);
        assertEquals(BluetoothConnState.STATE_DISCONNECTED, unused.getConnectionState());
    }

    @Test
    public void classicLinkPassesSocketBytesOnAndClosesTheSocketOnDisconnect() {
        StandInKey key = StandInKey.classic("FT_KEY2", "00:11:22:33:44:66");
        Recorder recorder = new Recorder();
        BaseBluetoothDevice device = connected(new ClassicBluetoothDevice.ClassicBuilder(key.device)
                .setBluetoothDeviceType(BluetoothDeviceType.BLUETOOTH_CLASSIC).build(), recorder);
        // Classic communicate takes no UUIDs; 1024 is the chunk size.
        assertEquals(BluetoothErrCode.FT_SUCCESS, communicate(device, COMMAND, recorder, 1024, null));
        await(() -> !recorder.received.isEmpty());
        // Bytes the key sends later, without a command, are also passed on.
        key.send(new byte[]{0x42});
        await(() -> recorder.received.size() == 2);
        assertArrayEquals(REPLY, recorder.received.get(0));
        assertArrayEquals(new byte[]{0x42}, recorder.received.get(1));

        device.disconnect();

        await(() -> recorder.has("STATE_DISCONNECTED DISCONNECT"));
        // Disconnect also closed the key's socket.
        assertFalse(key.socket.isConnected());
    }

    @Test
    public void classicLinkEndsAsDisconnectWhenTheKeyClosesItOrDropsItAgain() throws Exception {
        StandInKey key = StandInKey.classic("FT_KEY2", "00:11:22:33:44:66");
        Recorder recorder = new Recorder();
        BaseBluetoothDevice device = connected(new ClassicBluetoothDevice.ClassicBuilder(key.device).build(), recorder);
        assertEquals(BluetoothErrCode.FT_SUCCESS, communicate(device, COMMAND, recorder, 1024, null));
        await(() -> !recorder.received.isEmpty());

        // The key closes its end of the stream; no ACL broadcast comes.
        ((ShadowBluetoothSocket) Shadow.extract(key.socket)).getInputStreamFeeder().close();

        await(() -> recorder.has("STATE_DISCONNECTED DISCONNECT"));
        // The closed stream delivered no further data.
        assertEquals(1, recorder.received.size());

        // One link object, connected a second time, still sees the key drop the link.
        ClassicBluetoothCommunicate link = new ClassicBluetoothCommunicate();
        Recorder again = new Recorder();
        link.initBtConnect(StandInHost.app());
        // Reuses the same device wrapper on a fresh link object.
        link.btConnect(device, again);
        await(() -> again.has("STATE_CONNECTED"));
        link.btDisconnect();
        await(() -> again.has("STATE_DISCONNECTED DISCONNECT"));
        again.states.clear();
        // Connects again on the same link object after its own disconnect.
        link.btConnect(device, again);
        await(() -> again.has("STATE_CONNECTED"));
        key.dropLink();
        await(() -> again.has("STATE_DISCONNECTED DISCONNECT"));
    }

    @Test
    public void classicRefusedSocketConnectEndsAsConnectFail() {
        StandInKey key = StandInKey.classic("FT_KEY2", "00:11:22:33:44:66");
        // FAIL makes the key refuse the socket connect.
        key.link = StandInKey.Link.FAIL;
        Recorder recorder = new Recorder();

        new ClassicBluetoothDevice.ClassicBuilder(key.device).build().connect(StandInHost.app(), recorder);

        await(() -> recorder.has("STATE_DISCONNECTED CONNECT_FAIL"));
        assertFalse(recorder.has("STATE_CONNECTED"));
    }
}
