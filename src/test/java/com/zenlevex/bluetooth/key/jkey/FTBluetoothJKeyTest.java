/*
 * Drives FTBluetoothJKey call by call against StandInKey instances and asserts the return codes
 * and the exact order of callbacks. Every test starts from the singleton, which initialize sets up
 * and finalizeJKey tears down. The helpers build on one another: scanned advertises a key and runs
 * a one-second scan to its end, connect waits for either outcome, and connected also requires
 * exactly connecting then connected. Synchronous send and receive calls, and the Bluetooth check
 * that may switch the adapter on, are run inside StandInHost.call. Events records every callback
 * so the tests can compare whole sequences.
 */
package com.zenlevex.bluetooth.key.jkey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.stubs.ShadowFTBtKeyNativeApi;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.zenlevex.bluetooth.key.FTBtKeyErrCode.FT_BTKey_ALREADY_CONNECTED;
import static com.zenlevex.bluetooth.key.FTBtKeyErrCode.FT_BTKey_SUCCESS;
import static com.zenlevex.bluetooth.key.FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
import static com.zenlevex.bluetooth.key.FTBtKeyErrCode.FT_BTkey_PARA_ERR;
import static com.zenlevex.bluetooth.key.jkey.FTBluetoothJKey.FT_COMMTYPE_BT3;
import static com.zenlevex.bluetooth.key.jkey.FTBluetoothJKey.FT_COMMTYPE_BT4;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Java door, call by call, against the stand-in key. */
public class FTBluetoothJKeyTest extends KeyTestBase {
    /**
     * Two distinct addresses, so an LE key and a classic key can be used in the same test, as
     * sendAndRecvSyncOverLeAndClassic does.
     */
    private static final String LE_ADDRESS = "00:11:22:33:44:55";
    private static final String CLASSIC_ADDRESS = "00:11:22:33:44:66";

    /**
     * Reassigned in initializeAndFinalize, so finalizeJKey always finalizes the instance the test
     * used last.
     */
    private FTBluetoothJKey jkey;

    /** What the app's callbacks get, in order. */
    private static final class Events implements IFTScanCallback, IFTConnectEventCallback, IFTRecvDataEventCallback {
        /**
         * Synchronized because await polls the list while callbacks may be adding to it.
         */
        final List<String> list = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Keeps the reported devices in arrival order, so scanReportsEachKeyOnce can check that
         * the first one wraps the key's own BluetoothDevice.
         */
        final List<FTBluetoothDevice> devices = Collections.synchronizedList(new ArrayList<FTBluetoothDevice>());

        /**
         * Exact match only, so connect has to search the list's string form for the "connectFail"
         * prefix.
         */
        boolean has(String event) {
            return list.contains(event);
        }

        @Override
        public void onScanStarted() {
            list.add("scanStarted");
        }

        @Override
        public void onScanDevice(FTBluetoothDevice btDevice) {
            devices.add(btDevice);
            list.add("scanDevice");
        }

        @Override
        public void onScanStopped() {
            list.add("scanStopped");
        }

        @Override
        public void onFTBtConnecting(FTBluetoothDevice btDevice) {
            list.add("connecting");
        }

        @Override
        public void onFTBtConnected(FTBluetoothDevice btDevice) {
            list.add("connected");
        }

        @Override
        public void onFTBtConnectFail(FTBtKeyErrCode errCode) {
            list.add("connectFail " + errCode.name());
        }

        @Override
        public void onFTBtDisconnected(FTBluetoothDevice btDevice) {
            list.add("disconnected");
        }

        @Override
        public void onRecvFail(FTBluetoothDevice btDevice, FTBtKeyErrCode errCode) {
            list.add("recvFail " + errCode.name());
        }
    }

    @Before
    public void initialize() {
        // With the same application object, getInstance gives back the same object until Finalize
        // is called, as initializeAndFinalize checks.
        jkey = FTBluetoothJKey.getInstance(StandInHost.app());
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_Initialize());
    }

    @After
    public void finalizeJKey() {
        // Runs after every test, even one that already finalized, because that test points jkey at
        // the next instance.
        jkey.ftBTKeyComm_Finalize();
    }

    /** The key, after a one-second scan that found it (keys seen before still advertise). */
    private FTBluetoothDevice scanned(StandInKey key) {
        // Advertises before the scan starts, so a one-second scan can report the key.
        key.advertise();
        Events scan = new Events();
        // key.le picks BT4 for an LE key and BT3 for a classic one.
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_StartScan(key.le ? FT_COMMTYPE_BT4 : FT_COMMTYPE_BT3, 1, scan));
        // The scan stops on its own once its one second is up. The helper waits for that instead
        // of calling StopScan.
        await(() -> scan.has("scanStopped"));
        // A freshly built wrapper is enough for connect once a scan has seen the device. In
        // connectFailures, a device no scan has seen gets FIND_DEVICE_FAILED.
        return new FTBluetoothDevice.Builder(key.device).build();
    }

    private Events connect(FTBluetoothDevice device, int connectTimeout) {
        Events events = new Events();
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_Connect(device, connectTimeout, events));
        // Ends on either outcome, so failure tests can inspect the list instead of waiting
        // forever.
        await(() -> events.has("connected") || events.list.toString().contains("connectFail"));
        return events;
    }

    private Events connected(FTBluetoothDevice device) {
        // The connect timeout is in seconds: connectTimesOutOnceForAKeyThatNeverAnswers passes 1
        // and measures at least 1000 ms.
        Events events = connect(device, 10);
        assertEquals(Arrays.asList("connecting", "connected"), events.list);
        return events;
    }

    /** The threads of executors (pool-N-thread-M) alive now. */
    private static Set<Thread> poolThreads() {
        // Executor threads are found by the "pool-" prefix that the default thread factory of
        // java.util.concurrent.Executors gives them.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("pool-"))
                .collect(Collectors.toSet());
    }

    private FTBtKeyErrCode send(FTBluetoothDevice device, byte[] recvData, int[] recvDataLen, int timeout) {
        // Always sends the shared COMMAND; the tests expect REPLY back.
        return StandInHost.call(() -> jkey.ftBTKeyComm_SendAndRecvSync(device, COMMAND, COMMAND.length,
                recvData, recvDataLen, timeout));
    }

    @Test
    public void initializeAndFinalize() {
        assertSame(jkey, FTBluetoothJKey.getInstance(StandInHost.app()));
        FTBluetoothDevice device = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        Events events = connected(device);
        Events scan = new Events();
        // A 30-second scan is left running, so Finalize has to stop it as well as drop the
        // connection.
        jkey.ftBTKeyComm_StartScan(FT_COMMTYPE_BT4, 30, scan);

        jkey.ftBTKeyComm_Finalize();

        await(() -> events.has("disconnected"));
        // Not awaited: by the time the disconnect has been seen, the scan's stop has already been
        // reported.
        assertTrue(scan.has("scanStopped"));
        FTBluetoothJKey next = FTBluetoothJKey.getInstance(StandInHost.app());
        // After Finalize, getInstance builds a new object.
        assertNotSame(jkey, next);
        StandInHost.grantLocation(false);
        // With location permission withdrawn, Initialize of the new instance fails with
        // LOCATION_UNAUTHORIZE.
        assertEquals(FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE, next.ftBTKeyComm_Initialize());
        jkey = next;
    }

    @Test
    public void scanReportsEachKeyOnce() {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        key.advertise();
        Events scan = new Events();
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_StartScan(FT_COMMTYPE_BT4, 30, scan));
        await(() -> scan.has("scanDevice"));
        // A second advertisement during the same scan must not produce a second scanDevice. The
        // 200 ms pump gives it time to arrive.
        key.advertise();
        StandInHost.pump(200);

        jkey.ftBTKeyComm_StopScan();

        assertEquals(Arrays.asList("scanStarted", "scanDevice", "scanStopped"), scan.list);
        assertEquals(key.device, scan.devices.get(0).getBluetoothDevice());
    }

    @Test
    public void scanRefusesAnotherTypeOrNoCallback() {
        // 5 matches neither communication type. A null callback is refused in the same way.
        assertEquals(FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_StartScan(5, 1, new Events()));
        assertEquals(FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_StartScan(FT_COMMTYPE_BT4, 1, null));
    }

    @Test
    public void connectReportsConnectingThenConnectedAfterPairing() {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        connected(scanned(key));
        // Connecting paired the key on the way.
        assertEquals(BluetoothDevice.BOND_BONDED, key.device.getBondState());
    }

    @Test
    public void connectFailures() {
        StandInKey failingPairing = StandInKey.le("FT_KEY1", LE_ADDRESS);
        failingPairing.pairing = StandInKey.Pairing.FAIL;
        assertTrue(connect(scanned(failingPairing), 10).has("connectFail FT_BTkey_BOND_FAILED"));

        StandInKey failingLink = StandInKey.le("FT_KEY3", "00:11:22:33:44:77");
        failingLink.link = StandInKey.Link.FAIL;
        assertTrue(connect(scanned(failingLink), 10).has("connectFail FT_BTkey_CONNECT_FAILED"));
        // connectGatt was called three times for this device before CONNECT_FAILED was reported.
        assertEquals(3, ((ShadowBluetoothDevice) Shadow.extract(failingLink.device)).getBluetoothGatts().size());

        FTBluetoothDevice unseen = new FTBluetoothDevice.Builder(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")).build();
        // The failure is the synchronous return value; no callback is needed.
        assertEquals(FTBtKeyErrCode.FT_BTkey_FIND_DEVICE_FAILED, jkey.ftBTKeyComm_Connect(unseen, 10, new Events()));

        FTBluetoothDevice device = scanned(StandInKey.le("FT_KEY4", "00:11:22:33:44:88"));
        connected(device);
        // A second Connect on a live link is refused with ALREADY_CONNECTED.
        assertEquals(FT_BTKey_ALREADY_CONNECTED, jkey.ftBTKeyComm_Connect(device, 10, new Events()));
    }

    @Test
    public void connectTimesOutOnceForAKeyThatNeverAnswers() throws Exception {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        // SILENT means the link never answers, so only the 1-second connect timeout can end the
        // attempt.
        key.link = StandInKey.Link.SILENT;
        long start = System.currentTimeMillis();

        Events events = connect(scanned(key), 1);

        assertTrue(System.currentTimeMillis() - start >= 1000);
        // Waits a further 1.2 s past the timeout, so a second timeout report would show up in the
        // list.
        Thread.sleep(1200);
        StandInHost.pump(100);
        assertEquals(Arrays.asList("connecting", "connectFail FT_BTkey_CONNECT_TIMEOUT"), events.list);
    }

    @Test
    public void connectDirectlyFindsTheKeyByItsAddress() {
        // No scan is started here: ConnectDirectly finds the advertising key by its address on its
        // own.
        StandInKey.le("FT_KEY1", LE_ADDRESS).advertise();
        Events events = new Events();

        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_ConnectDirectly(4, LE_ADDRESS, 10, events));

        await(() -> events.has("connected"));
        assertEquals(Arrays.asList("connecting", "connected"), events.list);
    }

    @Test
    public void connectDirectlyFailsForAnAddressNoScanFinds() {
        StandInKey.le("FT_KEY1", LE_ADDRESS).advertise();
        Events events = new Events();

        // An address no scan finds is still accepted at first; the failure arrives later through
        // the callback, after the 1-second search.
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_ConnectDirectly(4, "00:11:22:33:44:99", 1, events));

        await(() -> !events.list.isEmpty());
        assertEquals(Arrays.asList("connectFail FT_BTkey_FIND_DEVICE_FAILED"), events.list);
        // An empty address is refused synchronously with PARA_ERR.
        assertEquals(FT_BTkey_PARA_ERR, jkey.ftBTKeyComm_ConnectDirectly(4, "", 1, events));
    }

    @Test
    public void disconnectEndsInOnDisconnected() {
        FTBluetoothDevice device = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        Events events = connected(device);

        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_Disconnect(device));

        await(() -> events.has("disconnected"));
        // A second Disconnect reports NOT_CONNECTED instead of succeeding again.
        assertEquals(FT_BTkey_NOT_CONNECTED, jkey.ftBTKeyComm_Disconnect(device));
    }

    @Test
    public void aKeyThatDropsTheLinkAfterTheConnectTimeoutIsDisconnected() throws Exception {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        FTBluetoothDevice device = scanned(key);
        // Pool threads alive before connecting, so the test can tell when the connect timeout's
        // thread has ended.
        Set<Thread> before = poolThreads();
        Events events = connect(device, 2);
        Thread.sleep(2500);
        StandInHost.pump(100);
        // The 2-second connect timeout has passed by now, and the established link is still up.
        assertEquals(FT_BTKey_ALREADY_CONNECTED, jkey.ftBTKeyComm_IsConnected(device));
        // The connect timeout's thread ends once its time is up.
        await(() -> before.containsAll(poolThreads()));

        key.dropLink();

        await(() -> events.list.size() > 2);
        // The drop is reported exactly once as disconnected, with no connectFail after connected.
        assertEquals(Arrays.asList("connecting", "connected", "disconnected"), events.list);
    }

    @Test
    public void isConnectedWhileConnected() {
        FTBluetoothDevice device = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        Events events = connected(device);
        assertEquals(FT_BTKey_ALREADY_CONNECTED, jkey.ftBTKeyComm_IsConnected(device));

        jkey.ftBTKeyComm_Disconnect(device);
        await(() -> events.has("disconnected"));
        assertEquals(FT_BTkey_NOT_CONNECTED, jkey.ftBTKeyComm_IsConnected(device));
    }

    @Test
    public void sendAndRecvSyncOverLeAndClassic() {
        for (StandInKey key : new StandInKey[]{StandInKey.le("FT_KEY1", LE_ADDRESS),
                StandInKey.classic("FT_KEY2", CLASSIC_ADDRESS)}) {
            FTBluetoothDevice device = scanned(key);
            connected(device);
            // The buffer is larger than REPLY; only the first recvDataLen[0] bytes are compared.
            byte[] recvData = new byte[64];
            int[] recvDataLen = new int[1];

            assertEquals(FT_BTKey_SUCCESS, send(device, recvData, recvDataLen, 2000));

            assertArrayEquals(REPLY, Arrays.copyOf(recvData, recvDataLen[0]));
            jkey.ftBTKeyComm_Disconnect(device);
            // Disconnects and pumps before the next key, so the classic key is not refused as a
            // second connection.
            StandInHost.pump(200);
        }
    }

    @Test
    public void sendAndRecvSyncErrors() {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        FTBluetoothDevice device = scanned(key);
        connected(device);
        byte[] small = new byte[2];
        // Starts at -1 so the assertions below can show the length is left untouched when the call
        // fails.
        int[] recvDataLen = {-1};

        // A 2-byte buffer is too small for the reply.
        assertEquals(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL, send(device, small, recvDataLen, 2000));
        // On RECV_BUF_SMALL, neither the buffer nor the length is written.
        assertArrayEquals(new byte[2], small);
        assertEquals(-1, recvDataLen[0]);

        key.answers = false;
        // Here the timeout is in milliseconds: 300 ms with no answer ends in RECV_DATA_TIMEOUT.
        assertEquals(FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT, send(device, new byte[64], recvDataLen, 300));
        FTBluetoothDevice unseen = new FTBluetoothDevice.Builder(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99")).build();
        // A device that never connected gives NOT_CONNECTED.
        assertEquals(FT_BTkey_NOT_CONNECTED, send(unseen, new byte[64], recvDataLen, 300));
    }

    @Test
    public void sendAndRecvAsyncRepliesOrTimesOut() throws Exception {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        FTBluetoothDevice device = scanned(key);
        connected(device);
        Events events = new Events();

        assertEquals(FT_BTKey_SUCCESS, StandInHost.call(() ->
                jkey.ftBTKeyComm_SendAndRecvAsync(device, COMMAND, COMMAND.length, 1000, events)));

        // An asynchronous reply goes to native_onRecvData, recorded by ShadowFTBtKeyNativeApi, and
        // not to the Events object.
        await(() -> !ShadowFTBtKeyNativeApi.of("native_onRecvData").isEmpty());
        assertArrayEquals(REPLY, ShadowFTBtKeyNativeApi.of("native_onRecvData").get(0).data);
        // Sleeps past the 1000 ms timeout. No recvFail must follow a reply that already arrived.
        Thread.sleep(1200);
        assertTrue(events.list.isEmpty());

        key.answers = false;
        StandInHost.call(() -> jkey.ftBTKeyComm_SendAndRecvAsync(device, COMMAND, COMMAND.length, 300, events));
        await(() -> !events.list.isEmpty());
        assertEquals(Arrays.asList("recvFail FT_BTkey_RECV_DATA_TIMEOUT"), events.list);
    }

    @Test
    public void checkBtEnvSwitchesBluetoothOn() {
        assertEquals(FT_BTKey_SUCCESS, jkey.ftBTKeyComm_CheckBtEnv(false));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);

        // With Bluetooth off and no request to switch it on, the check fails with OTHER_ERROR.
        assertEquals(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR, jkey.ftBTKeyComm_CheckBtEnv(false));
        // Passing true switches the adapter on and then succeeds.
        assertEquals(FT_BTKey_SUCCESS, StandInHost.call(() -> jkey.ftBTKeyComm_CheckBtEnv(true)));
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void setBondResultEndsAPendingBondWait() {
        StandInKey bonding = StandInKey.le("FT_KEY1", LE_ADDRESS);
        // SILENT pairing never finishes by itself, so only SetBondResult can end the bond wait.
        bonding.pairing = StandInKey.Pairing.SILENT;
        FTBluetoothDevice device = scanned(bonding);
        Events events = new Events();
        jkey.ftBTKeyComm_Connect(device, 10, events);
        await(() -> {
            // Called on every poll, because the bond wait may not have started when the first
            // result is handed over.
            jkey.ftBTKeyComm_SetBondResult(device, true, 1);
            return events.has("connected");
        });
        // A failed result after the connection is complete changes nothing: the list stays
        // connecting, connected.
        jkey.ftBTKeyComm_SetBondResult(device, false, 2);
        StandInHost.pump(100);
        assertEquals(Arrays.asList("connecting", "connected"), events.list);
        jkey.ftBTKeyComm_Disconnect(device);
        await(() -> events.has("disconnected"));

        StandInKey refused = StandInKey.le("FT_KEY3", "00:11:22:33:44:77");
        refused.pairing = StandInKey.Pairing.SILENT;
        FTBluetoothDevice other = scanned(refused);
        Events failing = new Events();
        jkey.ftBTKeyComm_Connect(other, 10, failing);
        await(() -> {
            // Reporting a failed bond during the wait ends the connect with BOND_FAILED.
            jkey.ftBTKeyComm_SetBondResult(other, false, 1);
            return failing.has("connectFail FT_BTkey_BOND_FAILED");
        });
    }

    @Test
    public void getLibVersion() {
        // Pins the exact version string the library reports.
        assertEquals("2.0.18.1016", jkey.ftBTKeyComm_GetLibVersion());
    }
}
