/*
 * Runs the SDK end to end through both of its entry points, printing each step. FTBluetoothJKey
 * reports through Java callbacks. FTBluetoothKey returns int codes and reports to native methods,
 * whose calls ShadowFTBtKeyNativeApi records. Both talk to one advertising StandInKey under
 * Robolectric. Callbacks set volatile flags, and the main thread waits on them with
 * StandInHost.until. Blocking SDK calls go through StandInHost.call. The Java door runs its whole
 * cycle (scan, connect, sync send, disconnect, finalize) before the native door repeats it with an
 * extra async send.
 */
package com.zenlevex.bluetooth.example;

import com.zenlevex.bluetooth.key.FTBtKeyErrCode;
import com.zenlevex.bluetooth.key.ckey.FTBluetoothKey;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothDevice;
import com.zenlevex.bluetooth.key.jkey.FTBluetoothJKey;
import com.zenlevex.bluetooth.key.jkey.IFTConnectEventCallback;
import com.zenlevex.bluetooth.key.jkey.IFTScanCallback;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;
import com.zenlevex.bluetooth.stubs.ShadowFTBtKeyNativeApi;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothAdapter;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothDevice;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The SDK in use, through both doors, against the stand-in key of stubs/ (run it with
 * {@code mvn -q test -Dtest=KeyExample}). Blocking calls run on a thread of the app's own while
 * the host's main thread keeps running (StandInHost.call).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowFTBtKeyNativeApi.class, ShadowStandInBluetoothDevice.class,
        ShadowStandInBluetoothAdapter.class})
public class KeyExample {
    /** GET DATA with two bytes of data; the stand-in key answers them followed by 90 00. */
    private static final byte[] COMMAND = {(byte) 0x80, (byte) 0xCA, 0x00, 0x00, 0x02, 0x12, 0x34};

    // Set by onScanDevice to the last key reported. After the scan it is the device passed to
    // connect, send and disconnect.
    private volatile FTBluetoothDevice found;
    // Volatile, like the flag below, so that writes made from the SDK's callbacks are seen by the
    // condition that StandInHost.until keeps re-reading.
    private volatile boolean scanStopped;
    // True from onFTBtConnected until onFTBtDisconnected. The two waits below poll for each state.
    private volatile boolean connected;

    @Test
    public void run() {
        // Prepares the host before the key is created and before either door is used. Per
        // KeyTestBase, that means Bluetooth on, permissions granted and no key.
        StandInHost.setUp();
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        // Advertises once, before the Java door's scan. The native door scans later without
        // advertising again.
        key.advertise();
        // The Java door ends with Finalize, so the native door starts from a finalized Java side.
        javaDoor();
        nativeDoor(key);
    }

    private void javaDoor() {
        FTBluetoothJKey jkey = FTBluetoothJKey.getInstance(StandInHost.app());
        System.out.println("== FTBluetoothJKey " + jkey.ftBTKeyComm_GetLibVersion());
        System.out.println("initialize: " + jkey.ftBTKeyComm_Initialize());
        // scanStopped turns true only in onScanStopped. IFTScanCallback documents that as a
        // timeout or a StopScan call.
        jkey.ftBTKeyComm_StartScan(FTBluetoothJKey.FT_COMMTYPE_BT4, 2, new IFTScanCallback() {
            @Override
            public void onScanStarted() {
                System.out.println("scan started");
            }

            @Override
            public void onScanDevice(FTBluetoothDevice btDevice) {
                System.out.println("found " + btDevice.getBluetoothDevice().getName() + " "
                        + btDevice.getBluetoothDevice().getAddress());
                found = btDevice;
            }

            @Override
            public void onScanStopped() {
                System.out.println("scan stopped");
                scanStopped = true;
            }
        });
        // Keeps the main thread running so that the scan callbacks can arrive. The result of until
        // is not checked here.
        StandInHost.until(() -> scanStopped);

        // A failure only prints the error code. In that case connected stays false and the next
        // wait does not end on it.
        jkey.ftBTKeyComm_Connect(found, 10, new IFTConnectEventCallback() {
            @Override
            public void onFTBtConnecting(FTBluetoothDevice btDevice) {
                System.out.println("connecting");
            }

            @Override
            public void onFTBtConnected(FTBluetoothDevice btDevice) {
                System.out.println("connected to " + btDevice.getBluetoothDevice().getAddress());
                connected = true;
            }

            @Override
            public void onFTBtConnectFail(FTBtKeyErrCode errCode) {
                System.out.println("connect failed: " + errCode);
            }

            @Override
            public void onFTBtDisconnected(FTBluetoothDevice btDevice) {
                System.out.println("disconnected from " + btDevice.getBluetoothDevice().getAddress());
                connected = false;
            }
        });
        // Returns once onFTBtConnected has set the flag, so the send below starts on a connected
        // device.
        StandInHost.until(() -> connected);

        // Out parameters: a 256-byte buffer for the reply, and a one-element array whose element
        // receives the reply length.
        byte[] recvData = new byte[256];
        int[] recvDataLen = new int[1];
        // The synchronous send blocks until the reply or the 2000 timeout, so it runs through
        // StandInHost.call.
        FTBtKeyErrCode result = StandInHost.call(() -> jkey.ftBTKeyComm_SendAndRecvSync(found, COMMAND,
                COMMAND.length, recvData, recvDataLen, 2000));
        // copyOf trims the buffer to the reported length. Per COMMAND's comment the reply is the
        // two data bytes followed by 90 00, so it prints 12349000.
        System.out.println("sent " + StrUtil.byteArr2HexStr(COMMAND) + ": " + result + ", reply "
                + StrUtil.byteArr2HexStr(Arrays.copyOf(recvData, recvDataLen[0])));

        System.out.println("disconnect: " + jkey.ftBTKeyComm_Disconnect(found));
        // Waits for onFTBtDisconnected to clear the flag before Finalize.
        StandInHost.until(() -> !connected);
        jkey.ftBTKeyComm_Finalize();
    }

    private void nativeDoor(StandInKey key) {
        // Each FTBluetoothKey is built around the app context. There is no shared instance as on
        // the Java side.
        FTBluetoothKey ckey = new FTBluetoothKey(StandInHost.app());
        System.out.println("== FTBluetoothKey " + ckey.ftBTKeyComm_GetLibVersion());
        // Clears the recorded native calls so that the lists read below hold only this door's
        // calls.
        ShadowFTBtKeyNativeApi.calls.clear();
        System.out.println("initialize: " + ckey.ftBTKeyComm_Initialize());
        // Type 4 is LE, as in FTBluetoothKeyTest. False reports each key once per scan. 2 is the
        // scan length, counted the way the tests' one-second scan passes 1.
        System.out.println("scan: " + ckey.ftBTKeyComm_StartScan(4, false, 2));
        // More than two recorded calls means the start (0), the found key (1) and the stop (-1)
        // have all arrived.
        StandInHost.until(() -> ShadowFTBtKeyNativeApi.of("native_scanCallback").size() > 2);
        // Index 1 is the found-key event, which carries the name and address.
        ShadowFTBtKeyNativeApi.Call found = ShadowFTBtKeyNativeApi.of("native_scanCallback").get(1);
        System.out.println("found " + found.name + " " + found.address);

        // Filled by Connect with the handle that every later call on this link takes.
        int[] handle = new int[1];
        // Connect takes an address the scan above reported. FTBluetoothKeyTest shows unscanned
        // addresses refused with a parameter error.
        int result = StandInHost.call(() -> ckey.ftBTKeyComm_Connect(key.address(), handle, 10000));
        System.out.println("connect " + key.address() + ": " + result + ", handle " + handle[0]);

        byte[] recvData = new byte[256];
        int[] recvDataLen = new int[1];
        result = StandInHost.call(() -> ckey.ftBTKeyComm_SendAndRecvSync(handle[0], COMMAND, COMMAND.length,
                recvData, recvDataLen, 2000));
        System.out.println("sent " + StrUtil.byteArr2HexStr(COMMAND) + " (sync): " + result + ", reply "
                + StrUtil.byteArr2HexStr(Arrays.copyOf(recvData, recvDataLen[0])));
        // Returns only the send's code. The reply goes to the native side as a native_onRecvData
        // call, which the wait below looks for.
        result = StandInHost.call(() -> ckey.ftBTKeyComm_SendAndRecvAsync(handle[0], COMMAND, COMMAND.length));
        System.out.println("sent " + StrUtil.byteArr2HexStr(COMMAND) + " (async): " + result);
        StandInHost.until(() -> !ShadowFTBtKeyNativeApi.of("native_onRecvData").isEmpty());
        System.out.println("reply to the native library: "
                + StrUtil.byteArr2HexStr(ShadowFTBtKeyNativeApi.of("native_onRecvData").get(0).data));

        System.out.println("disconnect: " + ckey.ftBTKeyComm_Disconnect(handle[0]));
        // Disconnect completes when native_onConnectionBroken is recorded. Finalize comes after
        // that.
        StandInHost.until(() -> !ShadowFTBtKeyNativeApi.of("native_onConnectionBroken").isEmpty());
        ckey.ftBTKeyComm_Finalize();
        System.out.println("the native library received:");
        // Lists every recorded native call, including scan events, the async reply and the
        // broken-connection report.
        for (ShadowFTBtKeyNativeApi.Call call : ShadowFTBtKeyNativeApi.calls) {
            System.out.println("  " + call);
        }
    }
}
