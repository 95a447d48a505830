/*
 * Checks the Bluetooth helper classes by changing Robolectric shadow state and reading what each
 * helper reports. The shadow state covered includes adapter support and enablement, the bonded
 * device set, granted and requested permissions, and the BLE system feature. Flags on
 * ShadowStandInBluetoothAdapter make enabling the adapter fail outright or be refused.
 * BluetoothStateReceiver is fed state-change intents directly, and its log lines are read back
 * through ShadowLog.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenlevex.bluetooth.KeyTestBase;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.stubs.ShadowStandInBluetoothAdapter;
import com.zenlevex.bluetooth.stubs.StandInHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helpers under both doors. */
public class HelpersTest extends KeyTestBase {

    /**
     * The default adapter, whose state each test sets through its Robolectric shadow.
     */
    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Replaces the whole requestedPermissions array of the app's package info, that is, what the
     * manifest declares; each call discards the previous set.
     */
    private static void requested(String... permissions) {
        PackageInfo info = shadowOf(StandInHost.app().getPackageManager())
                .getInternalMutablePackageInfo(StandInHost.app().getPackageName());
        info.requestedPermissions = permissions;
    }

    @Test
    public void checkBluetoothEnvTellsMissingOffAndOn() {
        assertEquals(BluetoothErrCode.FT_SUCCESS, BluetoothUtil.checkBluetoothEnv());
        // Switching the adapter off gives NOT_ENABLED. Marking Bluetooth unsupported then takes
        // precedence and gives NOT_SUPPORT.
        shadowOf(adapter()).setEnabled(false);
        assertEquals(BluetoothErrCode.FT_BT_NOT_ENABLED, BluetoothUtil.checkBluetoothEnv());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(BluetoothErrCode.FT_BT_NOT_SUPPORT, BluetoothUtil.checkBluetoothEnv());
    }

    @Test
    public void bondedDevicesAreListedAndRemovalStopsAtTheFirstRefusal() throws Exception {
        BluetoothDevice refusing = adapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice next = adapter().getRemoteDevice("00:11:22:33:44:66");
        // Only next is marked as having created a bond, so refusing declines removal and next
        // would accept it.
        shadowOf(next).setCreatedBond(true);
        // The LinkedHashSet keeps refusing first, so removal meets the refusal before reaching
        // next.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(Arrays.asList(refusing, next));
        shadowOf(adapter()).setBondedDevices(bonded);
        assertEquals(bonded, BluetoothUtil.getBondedDevices());

        // removeAllBondedDevices returns false at the first device that declines removal.
        assertFalse(BluetoothUtil.removeAllBondedDevices());

        // The device after the refusal was not asked: its bond can still be removed.
        assertTrue(next.removeBond());
    }

    @Test
    public void checkHasPermissionAndBleSupport() {
        assertTrue(BluetoothUtil.checkHasPermission(StandInHost.app(), Manifest.permission.ACCESS_FINE_LOCATION));
        // Revoking fine location makes checkHasPermission return false.
        StandInHost.grantLocation(false);
        assertFalse(BluetoothUtil.checkHasPermission(StandInHost.app(), Manifest.permission.ACCESS_FINE_LOCATION));

        assertTrue(BluetoothUtil.isSystemSupportBLE(StandInHost.app()));
        // Clearing the BLE system feature makes isSystemSupportBLE return false.
        shadowOf(StandInHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(BluetoothUtil.isSystemSupportBLE(StandInHost.app()));
    }

    @Test
    public void permissionsUtilNeedsBothLocationsAndBothBluetoothPermissions() {
        assertTrue(BluetoothPermissionsUtil.checkPermissions(StandInHost.app()));

        requested(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location alone, even with both Bluetooth permissions declared, fails the location
        // check; fine location is needed too.
        assertFalse(BluetoothPermissionsUtil.checkLocationPermissions(StandInHost.app()));
        requested(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertTrue(BluetoothPermissionsUtil.checkLocationPermissions(StandInHost.app()));

        // The set declared just before has no Bluetooth permission, so the manifest check fails.
        assertFalse(BluetoothPermissionsUtil.checkManifestPermissions(StandInHost.app()));
        requested(Manifest.permission.BLUETOOTH);
        assertFalse(BluetoothPermissionsUtil.checkManifestPermissions(StandInHost.app()));
        // Only BLUETOOTH together with BLUETOOTH_ADMIN passes the manifest check.
        requested(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        assertTrue(BluetoothPermissionsUtil.checkManifestPermissions(StandInHost.app()));
    }

    /**
     * Asks the switch to turn Bluetooth on and returns whatever its get reports afterwards.
     */
    private static boolean switchOn() {
        BluetoothSwitch bluetoothSwitch = new BluetoothSwitch(StandInHost.app());
        return StandInHost.call(() -> {
            bluetoothSwitch.turnOnBt();
            return bluetoothSwitch.get();
        });
    }

    @Test
    public void bluetoothSwitchGivesTheAdapterStateAfterEnabling() {
        shadowOf(adapter()).setEnabled(false);
        // Enabling that fails outright, and later a refused enable, both leave get returning
        // false.
        ShadowStandInBluetoothAdapter.enableFails = true;
        assertFalse(switchOn());

        ShadowStandInBluetoothAdapter.enableFails = false;
        ShadowStandInBluetoothAdapter.refuseEnable = true;
        assertFalse(switchOn());

        ShadowStandInBluetoothAdapter.refuseEnable = false;
        assertTrue(switchOn());
        assertTrue(adapter().isEnabled());
    }

    @Test
    public void stateReceiverLogsTheAdapterStates() {
        // Clears earlier log lines, so index 0 is the first state sent below.
        ShadowLog.clear();
        for (int state : new int[]{BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON}) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
            new BluetoothStateReceiver().onReceive(StandInHost.app(), intent);
        }

        // Each state is logged under the receiver's tag with its constant's name, in the order the
        // intents were sent.
        assertEquals("STATE_TURNING_ON", ShadowLog.getLogsForTag("BluetoothStateReceiver onReceive").get(0).msg);
        assertEquals("STATE_ON", ShadowLog.getLogsForTag("BluetoothStateReceiver onReceive").get(1).msg);
    }
}
