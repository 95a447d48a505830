/*
 * Tests FTBluetoothKey's int-coded API call by call against StandInKey. ShadowFTBtKeyNativeApi
 * records each native callback, and calls(method) reads them. Every test starts from KeyTestBase's
 * host and an initialized instance. A key must be scanned before it is connected; the scanned
 * helper does this. Connect yields the handle that send, disconnect and IsConnected take. Blocking
 * calls run through StandInHost.call, and waits go through await.
 */
package com.zenlevex.bluetooth.key.ckey;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.stubs.ShadowFTBtKeyNativeApi;
import com.zenlevex.bluetooth.stubs.ShadowFTBtKeyNativeApi.Call;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The native door, call by call, against the stand-in key and native caller. */
public class FTBluetoothKeyTest extends KeyTestBase {
    /**
     * Type codes passed to StartScan. Any other value, such as 5, is refused with a parameter
     * error.
     */
    private static final int CLASSIC = 3;
    private static final int LE = 4;
    private static final String LE_ADDRESS = "00:11:22:33:44:55";
    private static final String CLASSIC_ADDRESS = "00:11:22:33:44:66";
    /**
     * The int form of FTBtKeyErrCode.FT_BTKey_SUCCESS, which is 0.
     */
    private static final int SUCCESS = FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();

    private FTBluetoothKey ckey;

    @Before
    public void initialize() {
        // JUnit runs KeyTestBase's @Before first, so the host is set up before the instance is
        // built and initialized.
        ckey = new FTBluetoothKey(StandInHost.app());
        assertEquals(SUCCESS, ckey.ftBTKeyComm_Initialize());
    }

    private static List<Call> calls(String method) {
        return ShadowFTBtKeyNativeApi.of(method);
    }

    /**
     * Renders the scan callbacks as text. Each event shows its code, and the found-key code 1 also
     * shows name and address, for example "0 1:FT_KEY1:00:11:22:33:44:55 -1".
     */
    private static String scanEvents() {
        StringBuilder events = new StringBuilder();
        for (Call call : calls("native_scanCallback")) {
            events.append(call.code).append(call.code == FTBtKeyNativeApi.SCAN_ING ? ":" + call.name + ":" + call.address : "").append(' ');
        }
        return events.toString().trim();
    }

    /**
     * A scan is over once its last event is the stop code -1.
     */
    private static boolean scanStopped() {
        return scanEvents().endsWith("-1");
    }

    /** The key, found by a one-second scan as the native library finds it before connecting. */
    private StandInKey scanned(StandInKey key) {
        key.advertise();
        // Clearing first matters: a -1 left from an earlier scan would otherwise end the wait
        // below at once.
        ShadowFTBtKeyNativeApi.calls.clear();
        // key.le picks the LE or classic type. The scan lasts 1 and is not repeatable.
        assertEquals(SUCCESS, ckey.ftBTKeyComm_StartScan(key.le ? LE : CLASSIC, false, 1));
        await(FTBluetoothKeyTest::scanStopped);
        return key;
    }

    /**
     * Searches every live JVM thread by name, so it sees threads the SDK started.
     */
    private static boolean threadAlive(String name) {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals(name));
    }

    /**
     * Connect blocks until it succeeds, fails or times out, so it runs off the main thread.
     */
    private int connect(String mac, int[] handle, int timeout) {
        return StandInHost.call(() -> ckey.ftBTKeyComm_Connect(mac, handle, timeout));
    }

    private int connected(StandInKey key) {
        int[] handle = new int[1];
        assertEquals(SUCCESS, connect(key.address(), handle, 10000));
        return handle[0];
    }

    /**
     * Always sends COMMAND. The reply, or its error code, goes to the arrays the caller passes.
     */
    private int send(int handle, byte[] recvData, int[] recvDataLen, int timeout) {
        return StandInHost.call(() -> ckey.ftBTKeyComm_SendAndRecvSync(handle, COMMAND, COMMAND.length,
                recvData, recvDataLen, timeout));
    }

    @Test
    public void finalizeStopsTheScanAndDisconnects() {
        StandInKey key = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        int handle = connected(key);
        // A long scan is still running when Finalize is called, so the test can check that
        // Finalize stops it.
        assertEquals(SUCCESS, ckey.ftBTKeyComm_StartScan(LE, false, 30));

        ckey.ftBTKeyComm_Finalize();

        await(() -> !calls("native_onConnectionBroken").isEmpty());
        assertTrue(scanStopped());
        // The broken-connection report carries the handle as its code.
        assertEquals(handle, calls("native_onConnectionBroken").get(0).code);
        // This instance has no context left to initialize with.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue(), ckey.ftBTKeyComm_Initialize());
    }

    @Test
    public void scanReportsEachKeyOnceUnlessRepeatable() {
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        key.advertise();
        assertEquals(SUCCESS, ckey.ftBTKeyComm_StartScan(LE, false, 30));
        // Waits for the first found-key event before the key advertises a second time within the
        // same scan.
        await(() -> scanEvents().contains(":"));
        key.advertise();
        // Gives a duplicate report time to arrive. The expected string shows that a non-repeatable
        // scan reports the key only once.
        StandInHost.pump(200);
        ckey.ftBTKeyComm_StopScan();
        await(FTBluetoothKeyTest::scanStopped);
        assertEquals("0 1:FT_KEY1:" + LE_ADDRESS + " -1", scanEvents());

        ShadowFTBtKeyNativeApi.calls.clear();
        // With repeat set to true, the second advertisement is reported again, and the 2-long scan
        // stops on its own.
        assertEquals(SUCCESS, ckey.ftBTKeyComm_StartScan(LE, true, 2));
        await(() -> scanEvents().contains(":"));
        key.advertise();
        await(FTBluetoothKeyTest::scanStopped);
        assertEquals("0 1:FT_KEY1:" + LE_ADDRESS + " 1:FT_KEY1:" + LE_ADDRESS + " -1", scanEvents());
    }

    @Test
    public void scanRefusesAnotherTypeAndMissingLocationPermission() {
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue(), ckey.ftBTKeyComm_StartScan(5, false, 1));
        StandInHost.grantLocation(false);
        // The permission is checked before scanning starts: no callback at all is recorded, not
        // even the start event 0.
        assertEquals(FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue(), ckey.ftBTKeyComm_StartScan(LE, false, 1));
        assertEquals("", scanEvents());
    }

    @Test
    public void connectPairsAnLeKeyAndGivesItsHandle() {
        StandInKey key = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        int[] handle = new int[1];

        assertEquals(SUCCESS, connect(key.address(), handle, 10000));

        assertNotEquals(0, handle[0]);
        // Connecting an LE key also bonds it.
        assertEquals(BluetoothDevice.BOND_BONDED, key.device.getBondState());
        // The connect's timer thread ends with it.
        await(() -> !threadAlive("handlerThread"));
    }

    @Test
    public void connectsAClassicKeyWhetherBondedOrNot() {
        StandInKey key = scanned(StandInKey.classic("FT_KEY2", CLASSIC_ADDRESS));
        int handle = connected(key);
        assertEquals(BluetoothDevice.BOND_BONDED, key.device.getBondState());
        assertEquals(SUCCESS, ckey.ftBTKeyComm_Disconnect(handle));
        // Lets the disconnect finish before connecting again.
        StandInHost.pump(200);

        // The stack refuses createBond for a key that is bonded already.
        key.pairing = StandInKey.Pairing.REFUSE;
        connected(key);
    }

    @Test
    public void connectGivesBondFailedWhenPairingFailsOrIsRefusedAndLaterSendsGoOn() {
        StandInKey failing = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        failing.pairing = StandInKey.Pairing.FAIL;
        // A pairing that fails gives BOND_FAILED.
        assertEquals(FTBtKeyErrCode.FT_BTkey_BOND_FAILED.getValue(), connect(failing.address(), new int[1], 10000));

        StandInKey refusing = scanned(StandInKey.le("FT_KEY3", "00:11:22:33:44:77"));
        refusing.pairing = StandInKey.Pairing.REFUSE;
        int[] handle = new int[1];
        // A refused pairing also gives BOND_FAILED, yet the handle is filled in. The send below
        // succeeds on it.
        assertEquals(FTBtKeyErrCode.FT_BTkey_BOND_FAILED.getValue(), connect(refusing.address(), handle, 10000));

        assertEquals(SUCCESS, send(handle[0], new byte[16], new int[1], 2000));
    }

    @Test
    public void connectRefusesUnscannedAddressesAndTimesOut() {
        // Both addresses are refused without any connect attempt. The empty one is invalid, and
        // the other was never reported by a scan.
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue(), connect("", new int[1], 1000));
        assertEquals(FTBtKeyErrCode.FT_BTkey_PARA_ERR.getValue(), connect("00:11:22:33:44:99", new int[1], 1000));

        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        // A SILENT link never answers the connect, so only the timeout can end it.
        key.link = StandInKey.Link.SILENT;
        scanned(key);
        long start = SystemClock.uptimeMillis();
        assertEquals(FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT.getValue(), connect(key.address(), new int[1], 3000));
        long elapsed = SystemClock.uptimeMillis() - start;
        // Measured on the Robolectric clock. The result must come after the 3000 timeout and
        // before twice that.
        assertTrue("timed out after " + elapsed + " ms", elapsed >= 3000 && elapsed < 6000);
        // The attempt that timed out is given up.
        ShadowBluetoothGatt gatt = Shadow.extract(((ShadowBluetoothDevice) Shadow.extract(key.device))
                .getBluetoothGatts().get(0));
        await(gatt::isClosed);
    }

    @Test
    public void cancelConnectEndsAPendingConnect() throws Exception {
        // An earlier connect that succeeded does not make this one succeed.
        connected(scanned(StandInKey.le("FT_KEY3", "00:11:22:33:44:77")));
        StandInKey key = StandInKey.le("FT_KEY1", LE_ADDRESS);
        key.link = StandInKey.Link.SILENT;
        scanned(key);
        // Runs on a plain thread, not StandInHost.call, so that this thread stays free to call
        // CancelConnect. The 60000 timeout means only the cancel can end the connect within the
        // wait.
        FutureTask<Integer> pending = new FutureTask<>(() -> ckey.ftBTKeyComm_Connect(key.address(), new int[1], 60000));
        new Thread(pending).start();
        // Gives the pending connect time to start before it is cancelled.
        StandInHost.pump(200);

        assertEquals(SUCCESS, ckey.ftBTKeyComm_CancelConnect(key.address()));

        await(pending::isDone);
        assertNotEquals(SUCCESS, (int) pending.get());
        // The cancelled connect must report neither success nor a timeout.
        assertNotEquals(FTBtKeyErrCode.FT_BTkey_CONNECT_TIMEOUT.getValue(), (int) pending.get());
    }

    @Test
    public void disconnectClosesTheLink() {
        StandInKey key = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        int handle = connected(key);

        // handle + 1 is not a live handle, so it gives NOT_CONNECTED and leaves the real link
        // open.
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue(), ckey.ftBTKeyComm_Disconnect(handle + 1));
        assertEquals(SUCCESS, ckey.ftBTKeyComm_Disconnect(handle));

        ShadowBluetoothGatt gatt = Shadow.extract(((ShadowBluetoothDevice) Shadow.extract(key.device))
                .getBluetoothGatts().get(0));
        await(gatt::isClosed);
    }

    @Test
    public void aKeyThatDropsTheLinkIsReported() {
        StandInKey key = scanned(StandInKey.classic("FT_KEY2", CLASSIC_ADDRESS));
        int handle = connected(key);

        // The key drops the link by itself. The report must carry the handle, name and address,
        // and IsConnected must then be false.
        key.dropLink();

        await(() -> !calls("native_onConnectionBroken").isEmpty());
        Call broken = calls("native_onConnectionBroken").get(0);
        assertEquals(handle, broken.code);
        assertEquals("FT_KEY2", broken.name);
        assertEquals(CLASSIC_ADDRESS, broken.address);
        assertFalse(ckey.ftBTKeyComm_IsConnected(handle));
    }

    @Test
    public void isConnectedWhileConnected() {
        StandInKey key = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        int handle = connected(key);
        assertTrue(ckey.ftBTKeyComm_IsConnected(handle));

        ckey.ftBTKeyComm_Disconnect(handle);
        // Lets the disconnect take effect before IsConnected is checked.
        StandInHost.pump(200);
        assertFalse(ckey.ftBTKeyComm_IsConnected(handle));
    }

    @Test
    public void sendAndRecvSyncOverLeAndClassic() {
        // Runs the same steps for an LE key and then a classic key.
        for (StandInKey key : new StandInKey[]{StandInKey.le("FT_KEY1", LE_ADDRESS),
                StandInKey.classic("FT_KEY2", CLASSIC_ADDRESS)}) {
            int handle = connected(scanned(key));
            byte[] recvData = new byte[64];
            int[] recvDataLen = new int[1];

            assertEquals(SUCCESS, send(handle, recvData, recvDataLen, 2000));

            assertEquals(REPLY.length, recvDataLen[0]);
            assertArrayEquals(REPLY, java.util.Arrays.copyOf(recvData, recvDataLen[0]));
            // The key received COMMAND unchanged as its first command.
            assertArrayEquals(COMMAND, key.commands.get(0));
        }
    }

    @Test
    public void sendAndRecvSyncErrors() {
        StandInKey key = scanned(StandInKey.le("FT_KEY1", LE_ADDRESS));
        int handle = connected(key);
        byte[] small = new byte[2];
        // Preset to -1 so the test can see that a failed send leaves the length untouched.
        int[] recvDataLen = {-1};

        // A 2-byte buffer cannot hold the 5-byte REPLY. The send fails and writes neither the
        // buffer nor the length.
        assertEquals(FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL.getValue(), send(handle, small, recvDataLen, 2000));
        assertArrayEquals(new byte[2], small);
        assertEquals(-1, recvDataLen[0]);

        key.answers = false;
        // A key that stops answering gives RECV_DATA_TIMEOUT after the 300 wait.
        assertEquals(FTBtKeyErrCode.FT_BTkey_RECV_DATA_TIMEOUT.getValue(), send(handle, new byte[64], recvDataLen, 300));
        assertEquals(FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED.getValue(), send(handle + 1, new byte[64], recvDataLen, 300));
    }

    @Test
    public void sendAndRecvAsyncRepliesThroughTheNativeCallback() {
        int handle = connected(scanned(StandInKey.le("FT_KEY1", LE_ADDRESS)));

        // The async send returns SUCCESS at once. The reply arrives later as a native_onRecvData
        // call.
        assertEquals(SUCCESS, (int) StandInHost.call(() -> ckey.ftBTKeyComm_SendAndRecvAsync(handle, COMMAND, COMMAND.length)));

        await(() -> !calls("native_onRecvData").isEmpty());
        Call reply = calls("native_onRecvData").get(0);
        // The recorded call carries code 0 and exactly the REPLY bytes.
        assertEquals(SUCCESS, reply.code);
        assertArrayEquals(REPLY, reply.data);
    }

    @Test
    public void checkBtEnvAsksForBluetoothAndLocation() {
        assertEquals(SUCCESS, ckey.ftBTKeyComm_CheckBtEnv(StandInHost.app()));

        StandInHost.grantLocation(false);
        // Location denied gives LOCATION_UNAUTHORIZE.
        assertEquals(FTBtKeyErrCode.FT_BTkey_LOCATION_UNAUTHORIZE.getValue(), ckey.ftBTKeyComm_CheckBtEnv(StandInHost.app()));

        StandInHost.grantLocation(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With location granted but the adapter disabled, the result is OTHER_ERROR.
        assertEquals(FTBtKeyErrCode.FT_BTkey_OTHER_ERROR.getValue(), ckey.ftBTKeyComm_CheckBtEnv(StandInHost.app()));
    }

    @Test
    public void getLibVersion() {
        // The version must match this exact string.
        assertEquals("2.0.21.1022", ckey.ftBTKeyComm_GetLibVersion());
    }
}
