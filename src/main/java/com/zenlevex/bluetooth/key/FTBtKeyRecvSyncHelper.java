/*
 * Gathers the chunks of one Bluetooth reply from the receive callback and exposes them as a
 * Future, so a thread can block until the reply is complete. onDataAvailable appends each chunk to
 * a single RecvData and counts down a one-shot latch once a result code is settled;
 * onConnectionBroken and cancel also release that latch. get waits on the latch and returns that
 * same RecvData, or throws if cancel ended the wait. Because the latch cannot be reset, one
 * instance serves one exchange.
 */
package com.zenlevex.bluetooth.key;

import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class FTBtKeyRecvSyncHelper implements IBluetoothRecvCallback, Future<FTBtKeyRecvSyncHelper.RecvData> {

    /**
     * Set before the latch is released, so a waiter woken by cancel sees it as true.
     */
    private volatile boolean mCancelled = false;
    private volatile RecvData mResult = null;
    /**
     * Count of one: the first countDown finishes the exchange, later calls have no effect, and
     * isDone then stays true.
     */
    private final CountDownLatch mCountDownLatch = new CountDownLatch(1);

    public FTBtKeyRecvSyncHelper() {
        // Created up front, so get never returns null.
        mResult = new RecvData();
    }

    /**
     * Cancel only acts when interruption is allowed. It releases waiters, whose get then throws
     * CancellationException.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (mayInterruptIfRunning) {
            // An exchange already ended by data, an error or a broken link cannot be cancelled.
            if (isDone()) {
                return false;
            }

            mCancelled = true;
            mCountDownLatch.countDown();
            return true;
        }

        return false;
    }

    @Override
    public boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public boolean isDone() {
        return mCountDownLatch.getCount() == 0;
    }

    @Override
    public RecvData get() throws InterruptedException, ExecutionException {
        // Every way of ending the wait but cancel returns the same RecvData, so callers must check
        // getResultCode.
        mCountDownLatch.await();
        if (mCancelled) {
            throw new CancellationException();
        }
        return mResult;
    }

    @Override
    public RecvData get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A timeout does not end the exchange, so a later get can still return the result.
        if (!mCountDownLatch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (mCancelled) {
            throw new CancellationException();
        }

        return mResult;
    }

    @Override
    public synchronized void onDataAvailable(BaseBluetoothDevice baseBtDevice, byte[] recvData, int recvDataLen) {
        // Chunks arriving after completion are dropped, so a finished result is not changed.
        if (isDone()) {
            return;
        }

        // On overflow this chunk is not stored, the bytes already kept stay in the buffer, and the
        // wait ends with FT_BTKey_RECV_BUF_SMALL.
        if (!mResult.appendData(recvData, recvDataLen)) {
            mResult.mResultCode = FTBtKeyErrCode.FT_BTKey_RECV_BUF_SMALL;
            mCountDownLatch.countDown();
            return;
        }

        // The analyzer sees the whole accumulated buffer, not just this chunk. Its result is
        // compared with the literals 0 and 2; any other value leaves the latch open to wait for
        // more chunks.
        int returnValue = recvDataAnalyzer(mResult.mBuffer, mResult.mBufDataLen);
        switch (returnValue) {
            case 0:
                mResult.mResultCode = FTBtKeyErrCode.FT_BTKey_SUCCESS;
                mCountDownLatch.countDown();
                break;
            case 2:
                mResult.mResultCode = FTBtKeyErrCode.FT_BTkey_RECV_DATA_ERR;
                mCountDownLatch.countDown();
                break;
            default:
                // ignore
                break;
        }
    }

    /**
     * Returns the enum value of FT_BTKey_SUCCESS when any bytes are held, otherwise that of
     * FT_BTkey_RECV_DATA_ERR; the switch above matches these against 0 and 2.
     */
    private int recvDataAnalyzer(byte[] data, int dataLen) {
        if (dataLen > 0) {
            return FTBtKeyErrCode.FT_BTKey_SUCCESS.getValue();
        }
        else {
            return FTBtKeyErrCode.FT_BTkey_RECV_DATA_ERR.getValue();
        }
    }

    public final class RecvData {
        /**
         * Doubling from 256 gives 512, 1024, 2048, 4096, 8192, then 16384, which exceeds this cap,
         * so the buffer never grows past 8192 bytes and any total above 8192 fails.
         */
        private final int MAX_BUF_SIZE = 10240;

        private byte[] mBuffer;
        private int mBufDataLen;
        private FTBtKeyErrCode mResultCode;

        public RecvData() {
            mBuffer = new byte[256];
            mBufDataLen = 0;
            // Starts as success and is overwritten by whatever ends the wait.
            mResultCode = FTBtKeyErrCode.FT_BTKey_SUCCESS;
        }

        /**
         * Grows by doubling until the total fits: with 200 bytes held in 256 and a 400-byte chunk,
         * needSize is 600, newSize goes 512 then 1024, the 200 bytes are copied over and the chunk
         * is appended at offset 200.
         */
        public boolean appendData(byte[] data, int dataLen) {
            int needSize = mBufDataLen + dataLen;
            if (mBuffer.length < needSize) {
                int newSize = mBuffer.length * 2;
                while (newSize < needSize) {
                    newSize = newSize * 2;
                }

                if (newSize > MAX_BUF_SIZE) {
                    return false;
                }

                byte[] newBuf = new byte[newSize];
                System.arraycopy(mBuffer, 0, newBuf, 0, mBufDataLen);
                mBuffer = newBuf;
            }

            // Copies dataLen bytes from the start of data, so data must hold at least that many
            // bytes.
            System.arraycopy(data, 0, mBuffer, mBufDataLen, dataLen);
            mBufDataLen += dataLen;
            return true;
        }

        public FTBtKeyErrCode getResultCode() {
            return mResultCode;
        }

        public int getResultLength() {
            return mBufDataLen;
        }

        /**
         * Returns the internal array, which is usually longer than the reply; only the first
         * getResultLength bytes are valid.
         */
        public byte[] getResultData() {
            return mBuffer;
        }
    }

    /**
     * Synchronized with onDataAvailable. An exchange that already finished keeps its result.
     */
    @Override
    public synchronized void onConnectionBroken(BaseBluetoothDevice baseBtDevice) {
        BtLog.e("FTBtKeyRecvSyncHelper", "onConnectionBroken enter");
        if (!isDone()) {
            // A link lost mid-reply keeps any bytes already received but reports
            // FT_BTkey_NOT_CONNECTED.
            mResult.mResultCode = FTBtKeyErrCode.FT_BTkey_NOT_CONNECTED;
            mCountDownLatch.countDown();
        }
    }
}
