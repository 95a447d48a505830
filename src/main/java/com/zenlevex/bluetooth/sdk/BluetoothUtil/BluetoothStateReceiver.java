/*
 * Logs Bluetooth adapter state changes delivered by broadcast, mapping each of the four adapter
 * states to a log line; it stores nothing and changes nothing.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlevex.bluetooth.sdk.utils.BtLog;

public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields -1, which matches no case, so such a broadcast and any other
        // unlisted value pass without a log line.
        int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        switch (status) {
            case BluetoothAdapter.STATE_OFF:
                BtLog.i("BluetoothStateReceiver onReceive", "STATE_OFF");
                break;
            case BluetoothAdapter.STATE_ON:
                BtLog.i("BluetoothStateReceiver onReceive", "STATE_ON");
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                BtLog.i("BluetoothStateReceiver onReceive", "STATE_TURNING_OFF");
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                BtLog.i("BluetoothStateReceiver onReceive", "STATE_TURNING_ON");
                break;
        }
    }
}
