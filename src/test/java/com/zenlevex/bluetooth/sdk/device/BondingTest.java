/*
 * Covers bonding through BaseBluetoothDevice.bind and unbind and through
 * BluetoothPermissionEnable. Each case sets a StandInKey's pairing mode or bond state and checks
 * the result code or callback. bind waits up to the given number of seconds for the bond, so most
 * calls go through StandInHost.call. BluetoothPermissionEnable needs registerReceiver before
 * createBond, and it reports the outcome through its success or fail callback.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.BluetoothPermissionEnable;
import com.zenlevex.bluetooth.sdk.device.le.LeBluetoothDevice;
import com.zenlevex.bluetooth.stubs.StandInHost;
import com.zenlevex.bluetooth.stubs.StandInKey;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Pairing through BaseBluetoothDevice.bind / unbind and BluetoothPermissionEnable. */
public class BondingTest extends KeyTestBase {

    /**
     * A new wrapper each time; the bond state read by bind and unbind belongs to the key's
     * BluetoothDevice, so it carries over between wrappers.
     */
    private static BaseBluetoothDevice device(StandInKey key) {
        return new LeBluetoothDevice.LeBuilder(key.device).build();
    }

    private static BluetoothErrCode bind(StandInKey key, int timeoutSeconds) {
        return StandInHost.call(() -> device(key).bind(StandInHost.app(), timeoutSeconds));
    }

    @Test
    public void bindSucceedsForABondedKeyAtOnceAndAfterBondingThenBonded() {
        StandInKey bonded = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        // Pairing is refused, so success below proves bind did not try to pair a key that is
        // already bonded.
        bonded.pairing = StandInKey.Pairing.REFUSE;
        bonded.bondState(BluetoothDevice.BOND_BONDED);
        // Called directly, without StandInHost.call: an already bonded key returns at once without
        // waiting.
        assertEquals(BluetoothErrCode.FT_SUCCESS, device(bonded).bind(StandInHost.app(), 1));

        StandInKey pairing = StandInKey.le("FT_KEY2", "00:11:22:33:44:66");
        assertEquals(BluetoothErrCode.FT_SUCCESS, bind(pairing, 5));
        assertEquals(BluetoothDevice.BOND_BONDED, pairing.device.getBondState());
    }

    @Test
    public void bindFailsWhenPairingFailsOrNoAnswerComesInTime() {
        StandInKey failing = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        failing.pairing = StandInKey.Pairing.FAIL;
        // Failed pairing gives FT_BOND_FAIL within the 5-second limit.
        assertEquals(BluetoothErrCode.FT_BOND_FAIL, bind(failing, 5));

        StandInKey silent = StandInKey.le("FT_KEY2", "00:11:22:33:44:66");
        silent.pairing = StandInKey.Pairing.SILENT;
        // A key that never answers fails once the 1-second timeout is up.
        assertEquals(BluetoothErrCode.FT_BOND_FAIL, bind(silent, 1));
    }

    @Test
    public void unbindRemovesTheBondThatBindMadeAndAsksTheStackOnlyForABondedKey() {
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        // Not bonded: success without asking the stack, which has no bond of this key to remove.
        assertEquals(BluetoothErrCode.FT_SUCCESS, device(key).unbind());

        assertEquals(BluetoothErrCode.FT_SUCCESS, bind(key, 5));
        assertEquals(BluetoothErrCode.FT_SUCCESS, device(key).unbind());
        // unbind took the bond away again, back to BOND_NONE.
        assertEquals(BluetoothDevice.BOND_NONE, key.device.getBondState());

        // A bond that the stack refuses to remove.
        key.bondState(BluetoothDevice.BOND_BONDED);
        assertEquals(BluetoothErrCode.FT_FAILED, device(key).unbind());
    }

    /**
     * Records each callback in order; synchronized because await polls the list while a callback
     * may add to it.
     */
    private static final class Result implements BluetoothPermissionEnable.BlehPermissionEnableCallback {
        final List<String> results = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onEnableSuccess() {
            results.add("success");
        }

        @Override
        public void onEnableFail() {
            results.add("fail");
        }
    }

    private static Result pair(StandInKey key) {
        Result result = new Result();
        BluetoothPermissionEnable enable = new BluetoothPermissionEnable(StandInHost.app(), 0, result);
        // Registered before createBond, so the receiver can get the bond state change.
        enable.registerReceiver();
        enable.createBond(key.address());
        return result;
    }

    @Test
    public void permissionEnableHandsTheBondResultToItsCallback() {
        Result bonded = pair(StandInKey.le("FT_KEY1", "00:11:22:33:44:55"));
        // A successful bond arrives later, so the test waits for it.
        await(() -> !bonded.results.isEmpty());
        assertEquals("success", bonded.results.get(0));

        StandInKey failing = StandInKey.le("FT_KEY2", "00:11:22:33:44:66");
        failing.pairing = StandInKey.Pairing.REFUSE;
        // Read without waiting: a refused bond is reported during createBond itself.
        assertEquals("fail", pair(failing).results.get(0));
    }

    @Test
    public void permissionEnableFailsABondThatStaysBondingPastItsTimeout() {
        StandInKey key = StandInKey.le("FT_KEY1", "00:11:22:33:44:55");
        key.pairing = StandInKey.Pairing.SILENT;
        Result result = pair(key);
        // Holds the key in BONDING, so only the helper's own timeout can end the wait.
        key.bondState(BluetoothDevice.BOND_BONDING);
        StandInHost.pump(100);
        // After 29 seconds of main-looper time, no result yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, result.results.size());

        // Two seconds more, 31 in all, passes the timeout, and exactly one fail is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Collections.singletonList("fail"), result.results);
    }
}
