/*
 * Turns the Bluetooth adapter on and lets a caller block until the outcome is known. turnOnBt
 * registers a state receiver and asks the adapter to enable; either the receiver or turnOnBt
 * itself sets mSwitchResult and releases a one-count latch, and get waits on that latch,
 * unregisters the receiver and returns the result. get must follow turnOnBt on the same instance,
 * since it unregisters the receiver turnOnBt registered.
 */
package com.zenlevex.bluetooth.sdk.BluetoothUtil;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CountDownLatch;

public class BluetoothSwitch {

    private volatile boolean mSwitchResult;
    /**
     * Counts down at most once in effect, so after the first outcome later waits return
     * immediately with the stored result.
     */
    private CountDownLatch mSwitchLatch;
    private Context mContext;

    public BluetoothSwitch(Context mContext) {
        this.mContext = mContext;
        this.mSwitchLatch = new CountDownLatch(1);
        this.mSwitchResult = false;
    }

    // 开启蓝牙，结果通过 get() 获取
    public void turnOnBt() {
        // Registered before enable() so that an ON or OFF broadcast arriving quickly is not
        // missed.
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();
        if (bA.isEnabled()) {
            mSwitchResult = true;
            mSwitchLatch.countDown();
        } else {
            if (bA.enable()) {
                // enable() only started the switch; the latch stays closed until the receiver sees
                // STATE_ON or STATE_OFF.
                mSwitchResult = false;
            } else {
                mSwitchResult = false;
                mSwitchLatch.countDown();
            }
        }
    }

    public boolean get() {
        try {
            mSwitchLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // The caller's interrupt is kept for it to see.
            Thread.currentThread().interrupt();
        }
        mContext.unregisterReceiver(mReceiver);
        return mSwitchResult;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
                return;
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    mSwitchResult = false;
                    mSwitchLatch.countDown();
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                case BluetoothAdapter.STATE_ON:
                    mSwitchResult = true;
                    mSwitchLatch.countDown();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                default:
                    mSwitchResult = false;
                    mSwitchLatch.countDown();
                    break;
            }
        }
    };

}
