/*
 * Starts pairing with one device and turns the asynchronous bond-state broadcasts into a blocking
 * result. buildPair registers a receiver and starts the bond; the receiver sets mResult and
 * releases a one-count latch when the bond ends; get waits on that latch with a timeout. finalize
 * must be called afterwards to unregister the receiver and cancel any pairing still in progress,
 * and latchCountDown lets another thread end the wait early.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *
 * <p>创建配对管理类，配对结果需通过广播接收回调</p>
 *
 * <p>实现异步和阻塞操作</p>
 *
 * <p>
 *     CreatBondFuture future = new CreatBondFuture(context, device);
 *     boolean result = false;
 *     if (future.buildPair()) {
 *         try {
 *                 // 该结果只是经过广播回调的，不一定为绑定结果
 *                 result = future.get(65, TimeUnit.SECONDS);
 *             } catch (InterruptedException e) {
 *                 log.d(e.toString(), e);
 *             } catch (TimeoutException e) {
 *                 log.d(e.toString(), e);
 *             }
 *           future.finalize();
 *           future = null;
 *     }
 * </p>
 */
public class CreatBondFuture {
    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private BluetoothDevice mDevice;

    // 用于同步
    private volatile CountDownLatch mCountDownLatch;
    // 系统回调的 配对结果
    private volatile boolean mResult;

    // 状态改变广播
    private BondBroadcastReceiver mReceiver;

    /**
     * The latch starts at one and is never replaced, so a future serves a single pairing attempt.
     */
    public CreatBondFuture(Context context, BluetoothDevice device) {
        this.mContext = context;
        this.mDevice = device;
        this.mResult = false;
        this.mCountDownLatch = new CountDownLatch(1);
    }

    /**
     * 阻塞等待配对结果
     *
     * @param timeout
     * @param unit
     * @return
     * @throws InterruptedException
     * @throws TimeoutException
     */
    public boolean get(long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        // A false return from await means the timeout passed with the latch still closed, which
        // surfaces as TimeoutException rather than a false result.
        if (!mCountDownLatch.await(timeout, unit)) {
            throw new TimeoutException("await() timeout");
        }

        return mResult;
    }

    /**
     * 开启配对
     *
     * @return
     */
    @SuppressLint("NewApi")
    public boolean buildPair() {
        // 已经配对
        if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            // Already bonded: the result is fixed at true and no receiver is registered, so
            // finalize has nothing to unregister.
            mResult = true;
            mCountDownLatch.countDown();
            return true;
        }

        IntentFilter intentf = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mReceiver = new BondBroadcastReceiver();
        // Registered on the application context before createBond is called, so the first state
        // change is not missed; finalize unregisters it on the same context.
        mContext.getApplicationContext().registerReceiver(mReceiver, intentf);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The return value only says whether bonding started; the outcome arrives later
            // through the receiver.
            return mDevice.createBond();
        }

        try {
            Method createBondMethod = mDevice.getClass().getMethod("createBond");
            return (Boolean) createBondMethod.invoke(mDevice);
        } catch (Exception e) {
            BtLog.e(TAG, e.toString(), e);
            return false;
        }
    }

    /**
     * destroy
     */
    @Override
    public void finalize() {
        // Clearing mReceiver makes a second call skip unregistering; as an override of
        // Object.finalize it may also be run by the garbage collector.
        if (mReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Pairing still in BONDING is stopped through the reflected cancelBondProcess, so an
        // abandoned wait does not leave the system pairing.
        if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
            try {
                Method method = BluetoothDevice.class.getMethod("cancelBondProcess");
                method.invoke(mDevice);
            } catch (Exception e) {
                BtLog.e(TAG, e.toString(), e);
            }
        }
    }

    public void latchCountDown() {
        if (mCountDownLatch != null) {
            mCountDownLatch.countDown();
        }
    }

    class BondBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // 判断配对的设备是否是自己的设备
            if (device == null || !device.getAddress().equals(mDevice.getAddress())) {
                return;
            }

            int pre_bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            int bond_state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

            switch (bond_state) {
                case BluetoothDevice.BOND_NONE:
                    // Only a drop from BONDING to NONE counts as failure; a BONDED to NONE change,
                    // for example, is ignored and the wait continues.
                    if (pre_bond_state == BluetoothDevice.BOND_BONDING) {
                        mResult = false;
                        mCountDownLatch.countDown();
                    }
                    break;
                case BluetoothDevice.BOND_BONDING:
                    break;
                case BluetoothDevice.BOND_BONDED:
                    // mResult is written before countDown, so a thread returning from await sees
                    // the value set here.
                    mResult = true;
                    mCountDownLatch.countDown();
                    break;
                default:
                    // An unknown state, including -1 when the extra is missing, ends the wait as a
                    // failure.
                    mResult = false;
                    mCountDownLatch.countDown();
                    break;
            }
        }
    }

}
