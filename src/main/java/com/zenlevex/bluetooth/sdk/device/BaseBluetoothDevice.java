/*
 * Defines the common base for a Bluetooth device wrapper: subclasses supply connection, data
 * exchange, state and naming, while this class holds the wrapped BluetoothDevice and implements
 * pairing and unpairing. bind drives a CreatBondFuture held in a volatile field so that
 * cancelBondProcess, called from another thread, can release the waiting bind early. Equality and
 * hashing both go through the wrapped BluetoothDevice, so two wrappers of the same device are
 * equal.
 */
package com.zenlevex.bluetooth.sdk.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDeviceType;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * <p>蓝牙通信 基础 接口</p>
 */
public abstract class BaseBluetoothDevice {
    private final String TAG = this.getClass().getSimpleName();
    private BluetoothDevice bluetoothDevice;
    /**
     * Non-null only while bind is between creating the future and its cleanup; cancelBondProcess
     * reads it to end the wait.
     */
    private volatile CreatBondFuture pairFuture;

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public BaseBluetoothDevice(BluetoothDevice btDevice) {
        this.bluetoothDevice = btDevice;
    }

    /**
     * 设备连接 -- 将会实现子类重写，不同的连接方式逻辑不一样
     *
     * @param context
     * @param connCallback
     * @return
     */
    public abstract BluetoothErrCode connect(Context context, IBluetoothConnCallback connCallback);

    /**
     * 断开连接
     */
    public abstract void disconnect();

    /**
     * 与设备进行通讯
     *
     * @param send             需要发送的数据
     * @param timeout          超时
     * @param recvCallback     接收回调
     * @param recvTimeout      等待回调超时
     * @param recvBackCallback 回调的标识，可以是任意类型
     * @return
     */
    public abstract BluetoothErrCode communicate(byte[] send, int timeout, IBluetoothRecvCallback recvCallback, int recvTimeout, Object recvBackCallback);

    /**
     * 通过此函数停止接收数据回调
     */
    public abstract void stopRecvData();

    /**
     * 获取设备当前连接状态
     *
     * @return
     */
    public abstract BluetoothConnState getState();


    /**
     * 获取设备名称
     *
     * @return
     */
    public abstract String getDeviceName();

    /**
     * 获取连接远程设备的信号强度
     *
     * @return
     */
    public abstract int getDeviceRssi();


    /**
     * 获取设备类型
     *
     * @return
     */
    public abstract BluetoothDeviceType getBtType();

    @Override
    public abstract String toString();


    /**
     * 直接通过 BluetoothDevice 来区分不同设备是否相同
     *
     * @param o
     * @return
     */
    @Override
    public boolean equals(Object o) {
        // Only the wrapped devices are compared, so wrappers of different subclasses around one
        // device count as equal.
        if (o instanceof BaseBluetoothDevice) {
            return this.bluetoothDevice.equals(((BaseBluetoothDevice) o).getBluetoothDevice());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.bluetoothDevice.hashCode();
    }

    /**
     * 配对
     *
     * @param context
     * @param timeout 超时时间（秒）
     * @return
     */
    public BluetoothErrCode bind(Context context, int timeout) {
        // Stays false unless the future returns true, so timeouts, interrupts and cancellation all
        // end as FT_BOND_FAIL.
        boolean bondResult = false;
        // An already bonded device returns at once, without creating a future or the pause below.
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        pairFuture = new CreatBondFuture(context, bluetoothDevice);
        if (pairFuture.buildPair()) {
            try {
                BtLog.d(TAG, "CreatBond start");
                // Waits at most timeout seconds: with timeout 30 and no bond broadcast,
                // TimeoutException is logged after 30 s and the result is failure.
                bondResult = pairFuture.get(timeout, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                BtLog.d(TAG, e.toString(), e);
            } catch (TimeoutException e) {
                BtLog.d(TAG, e.toString(), e);
            } finally {
                // finalize unregisters the bond receiver and cancels pairing still in progress, so
                // a timed-out bind does not leave bonding running; clearing the field stops
                // cancelBondProcess from touching a finished future.
                pairFuture.finalize();
                pairFuture = null;
            }
        } else {
            // A bond that did not start still has its receiver registered.
            pairFuture.finalize();
            pairFuture = null;
        }

        // Both the started and the failed-to-start paths pause 500 ms before reporting.
        SystemClock.sleep(500);
        return bondResult ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_BOND_FAIL;
    }


    /**
     * 取消配对
     *
     * @return
     */
    public BluetoothErrCode unbind() {
        // A device that is not bonded returns success; any other state, including bonding in
        // progress, goes on to removeBond.
        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            return BluetoothErrCode.FT_SUCCESS;
        }

        Boolean re = false;
        try {
            // removeBond is reached by reflection; a lookup or call failure is logged and treated
            // like a false return.
            Method method = bluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
            re = (Boolean) method.invoke(bluetoothDevice, (Object[]) null);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
            BtLog.d(TAG, e.toString(), e);
            re = false;
        }

        return re ? BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
    }

    /**
     * 获取绑定状态
     *
     * @return 系统的配对状态值
     */
    public int getBondState() {
        return bluetoothDevice.getBondState();
    }


    /**
     * 取消配对过程
     */
    public void cancelBondProcess() {
        // Read once, as bind clears the field on another thread.
        CreatBondFuture future = pairFuture;
        if (future != null) {
            // Releasing the latch makes bind's get return the stored result, which is still false
            // unless the bonded broadcast already arrived.
            future.latchCountDown();
        }
    }

}
