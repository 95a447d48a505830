/*
 * Manages one classic Bluetooth RFCOMM link to a single device. initBtConnect must run first,
 * because later calls use the stored context and main-thread handler. btConnect creates the
 * socket, registers an ACL broadcast receiver and connects on a background thread. After that,
 * sendDataRecvByCallback starts a reader thread on the socket's streams, writes a command and
 * passes each chunk it reads to a receive callback. A disconnect call, an ACL disconnect
 * broadcast, a connect failure or the end of the stream all end in destroyBtConnect. It clears
 * both threads, unregisters the receiver and posts DISCONNECTED with the stored reason to the
 * connection callback on the main thread.
 */
package com.zenlevex.bluetooth.sdk.device.classic;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import com.zenlevex.bluetooth.sdk.BluetoothConnState;
import com.zenlevex.bluetooth.sdk.BluetoothDisConnReason;
import com.zenlevex.bluetooth.sdk.BluetoothErrCode;
import com.zenlevex.bluetooth.sdk.device.BaseBluetoothDevice;
import com.zenlevex.bluetooth.sdk.device.IBluetoothConnCallback;
import com.zenlevex.bluetooth.sdk.device.IBluetoothRecvCallback;
import com.zenlevex.bluetooth.sdk.utils.BtLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class ClassicBluetoothCommunicate {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord, so the remote device must offer a
     * service record with this UUID.
     */
    private final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context mContext;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothSocket mBluetoothSocket;
    private Handler mUiHandler;
    private BluetoothConnState mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
    /**
     * Captured by setConnectionState when DISCONNECTED is posted. establishConnectionFail sets
     * CONNECT_FAIL before teardown, and the other teardown paths set DISCONNECT.
     */
    private BluetoothDisConnReason mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
    /**
     * Null until btConnect, and set back to null by destroyBtConnect, so a disconnect after
     * teardown does nothing.
     */
    private ConnectThread mConnectThread;
    /**
     * Created on the first send after a connect and cleared by destroyBtConnect. Its presence
     * decides whether ConnectThread.disconnect closes the socket itself or leaves that to
     * cancelRead.
     */
    private CommunicateThread mCommunicateThread;
    private IBluetoothConnCallback mBtConnChangedCallback;
    private IBluetoothRecvCallback mBtRecvDataCallback;
    /**
     * Passed back unchanged as the device argument of every connection and receive callback.
     */
    private BaseBluetoothDevice baseBluetoothDevice;
    /**
     * Registered in the ConnectThread constructor and unregistered on teardown; the flag keeps a
     * second unregister from being tried and lets a later connect register it again.
     */
    private boolean receiverRegistered;
    /**
     * Only ACL_DISCONNECTED acts here. A successful connect is reported by ConnectThread.run, not
     * by ACL_CONNECTED.
     */
    private final BroadcastReceiver mConnectStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                //连接断开
                mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
                if (mConnectThread != null) {
                    mConnectThread.disconnect();
                }
            }
        }
    };

    /**
     * 蓝牙连接初始化
     */
    public BluetoothErrCode initBtConnect(Context context) {
        BtLog.i(TAG, "initBtConnect enter");
        //参数合法性判断
        if (context == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        // Returns null on hardware with no Bluetooth adapter.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            return BluetoothErrCode.FT_BT_NOT_SUPPORT;
        }
        if (!mBtAdapter.isEnabled()) {
            return BluetoothErrCode.FT_BT_NOT_ENABLED;
        }
        this.mContext = context;
        // Main-looper handler, so every connection callback is posted to the main thread.
        mUiHandler = new Handler(context.getMainLooper());
        // Resets the state without posting a callback, because none is registered yet.
        mConnectionState = BluetoothConnState.STATE_DISCONNECTED;
        return BluetoothErrCode.FT_SUCCESS;
    }

    /**
     * 蓝牙连接销毁
     */
    public void destroyBtConnect() {
        BtLog.i(TAG, "destroyBtConnect enter");
        // Clearing these references does not stop the threads. Both callers close the socket
        // first, which ends any blocked read or connect.
        mCommunicateThread = null;
        mConnectThread = null;
        if (receiverRegistered) {
            mContext.getApplicationContext().unregisterReceiver(mConnectStateChangedReceiver);
            receiverRegistered = false;
        }
        // Reports DISCONNECTED with whatever reason the teardown path stored just before.
        setConnectionState(BluetoothConnState.STATE_DISCONNECTED);
    }

    /**
     * 建立蓝牙连接，连接在后台线程中进行，结果通过回调通知
     *
     * @param btDevice
     */
    public BluetoothErrCode btConnect(BaseBluetoothDevice btDevice, IBluetoothConnCallback btConnChangedCallback) {
        BtLog.i(TAG, "btConnect enter");
        //参数合法性判断
        if (btDevice == null || btConnChangedCallback == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        //构建连接线程，并执行
        mBluetoothDevice = btDevice.getBluetoothDevice();
        if (mBluetoothDevice == null) {
            return BluetoothErrCode.FT_INVALID_PARAMETER;
        }
        this.mBtConnChangedCallback = btConnChangedCallback;
        try {
            // The constructor creates the socket and registers the receiver. If socket creation
            // throws, FT_FAILED is returned and no state is reported.
            mConnectThread = new ConnectThread(mBluetoothDevice);
        } catch (IOException e) {
            e.printStackTrace();
            return BluetoothErrCode.FT_FAILED;
        }
        // CONNECTING is set before the thread runs, so it cannot overwrite the thread's outcome.
        this.baseBluetoothDevice = btDevice;
        setConnectionState(BluetoothConnState.STATE_CONNECTING);
        mConnectThread.start();
        return BluetoothErrCode.FT_SUCCESS;
    }

    public void btDisconnect() {
        BtLog.i(TAG, "btDisconnect enter");
        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
        if (mConnectThread != null) {
            // Unregistered before closing, so an ACL_DISCONNECTED broadcast caused by the close
            // cannot start a second teardown.
            if (receiverRegistered) {
                mContext.getApplicationContext().unregisterReceiver(mConnectStateChangedReceiver);
                receiverRegistered = false;
            }
            mConnectThread.disconnect();
        }
    }

    /**
     * 蓝牙连接线程，使用socket连接
     */
    private class ConnectThread extends Thread {

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice btDevice) throws IOException {
            // Needs mContext from initBtConnect, because the lines below use it to register the
            // receiver.
            mBluetoothSocket = btDevice.createRfcommSocketToServiceRecord(BT_UUID);
            //注册蓝牙连接状态改变广播接收者
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.getApplicationContext().registerReceiver(mConnectStateChangedReceiver, filter);
            receiverRegistered = true;
        }

        public void run() {
            try {
                // Blocks until the link is up or the attempt fails. Closing the socket from
                // another thread also ends it with an exception.
                mBluetoothSocket.connect();
            } catch (Exception e) {
                e.printStackTrace();
                // Failure path: the reason becomes CONNECT_FAIL, then disconnect closes the socket
                // and destroyBtConnect posts DISCONNECTED with that reason.
                establishConnectionFail();
                return;
            }
            setConnectionState(BluetoothConnState.STATE_CONNECTED);
        }

        /**
         * Synchronized on this thread object, so calls from the broadcast receiver and from
         * btDisconnect or establishConnectionFail run one at a time.
         */
        public synchronized void disconnect() {
            if (mCommunicateThread == null) {
                try {
                    mBluetoothSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                destroyBtConnect();
            } else {
                mCommunicateThread.cancelRead();
            }
        }
    }

    /**
     * 读取报文
     */
    private class CommunicateThread extends Thread {
        private InputStream mInStream;
        private OutputStream mOutStream;
        private int mReadLen;
        private volatile boolean keepRead;

        /**
         * readLen sets the buffer size, so it caps how many bytes one callback gets. A negative
         * value makes run fail when it allocates the buffer.
         */
        public CommunicateThread(int readLen) throws IOException {
            if (mBluetoothSocket == null) {
                throw new IOException("state is disconnect");
            }
            mInStream = mBluetoothSocket.getInputStream();
            mOutStream = mBluetoothSocket.getOutputStream();
            mReadLen = readLen;
        }

        /**
         * False before run has started reading and again after cancelRead.
         */
        public boolean isRunning() {
            return keepRead;
        }

        @Override
        public void run() {
            int readLen = 0;
            byte[] buffer = new byte[mReadLen];
            keepRead = true;
            while (keepRead) {
                try {
                    // The same buffer is handed to every callback and overwritten by the next read.
                    readLen = mInStream.read(buffer);
                } catch (IOException e) {
                    e.printStackTrace();
                    readLen = -1;
                }
                // A read error or the end of the stream means the link is gone. Unless cancelRead
                // ended it already, it is torn down as a dropped link is.
                if (readLen < 0) {
                    if (keepRead) {
                        mDisconnectReason = BluetoothDisConnReason.DISCONNECT;
                        cancelRead();
                    }
                    break;
                }
                // The callback field is read on each pass, so stopRecvData stops delivery at the
                // next chunk while reading goes on. Example: with readLen 64 and a 10-byte reply,
                // the callback gets the 64-byte buffer and the length 10.
                if (mBtRecvDataCallback != null) {
                    mBtRecvDataCallback.onDataAvailable(baseBluetoothDevice, buffer, readLen);
                }
            }
        }

        /**
         * Writes the first bytes entries of data.
         */
        public boolean writeData(byte[] data, int bytes) {
            // Refuses the write before run has set keepRead or after cancelRead has cleared it.
            if (!keepRead) {
                return false;
            }
            try {
                mOutStream.write(data, 0, bytes);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        /*
         * Stops reading and closes the streams and the socket.
         */
        public void cancelRead() {
            // Cleared first, so the read loop, which wakes with an error or end of stream once the
            // streams close, exits without calling cancelRead again.
            keepRead = false;
            try {
                mOutStream.close();
                mInStream.close();
                mBluetoothSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // destroyBtConnect nulls mCommunicateThread, so the next send after a new connect
            // opens a fresh reader.
            destroyBtConnect();
        }
    }

    public BluetoothErrCode sendDataRecvByCallback(byte[] sendData, int sendDataLen, int readLen,
                                                   IBluetoothRecvCallback recvCallback) {
        // The callback is replaced on every call, even when the reader already runs.
        mBtRecvDataCallback = recvCallback;
        // Only the first call after a connect creates the reader, so readLen from later calls is
        // ignored.
        if (mCommunicateThread == null) {
            try {
                mCommunicateThread = new CommunicateThread(readLen);
            } catch (IOException e) {
                e.printStackTrace();
                return BluetoothErrCode.FT_FAILED;
            }
            mCommunicateThread.start();
        }
        // Waits until run() has set keepRead, so the command is not written before the reader is
        // listening; a reader that already ended on a lost link refuses the write.
        CommunicateThread communicateThread = mCommunicateThread;
        // Spins until run sets keepRead, or stops waiting if the thread has already finished.
        while (!communicateThread.isRunning() && communicateThread.isAlive()) {
        }
        return communicateThread.writeData(sendData, sendDataLen) ?
                BluetoothErrCode.FT_SUCCESS : BluetoothErrCode.FT_FAILED;
    }

    public void stopRecvData() {
        mBtRecvDataCallback = null;
    }

    private synchronized void setConnectionState(final BluetoothConnState connectState) {
        // CONNECTING and CONNECTED fall through to the DISCONNECTING post, so all three report a
        // null reason; only DISCONNECTED passes the reason stored at this call.
        BtLog.i(TAG, "setConnectionState enter");
        mConnectionState = connectState;
        // Snapshot taken now, so a later change to mDisconnectReason cannot alter a report that is
        // already queued.
        final BluetoothDisConnReason disconnectReason = mDisconnectReason;
        switch (connectState) {
            case STATE_CONNECTING:
                // 连接中

            case STATE_CONNECTED:
                // 已连接

            case STATE_DISCONNECTING:
                // 断开中
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the state passed in, not a later one.
                        mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, connectState,
                                null);
                    }
                });
                break;

            case STATE_DISCONNECTED:
                //已断开
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBtConnChangedCallback.onBtConnectionStateChanged(baseBluetoothDevice, connectState,
                                disconnectReason);
                    }
                });
                break;
            default:
        }
    }

    private void establishConnectionFail() {
        // Set before disconnect, so the DISCONNECTED report that destroyBtConnect posts carries
        // CONNECT_FAIL instead of DISCONNECT.
        mDisconnectReason = BluetoothDisConnReason.CONNECT_FAIL;
        if (mConnectThread != null) {
            mConnectThread.disconnect();
        }
    }

    /**
     * Returns the last state set. It changes as soon as setConnectionState runs, before the posted
     * callback reaches the main thread.
     */
    public BluetoothConnState getConnectionState() {
        return mConnectionState;
    }
}
