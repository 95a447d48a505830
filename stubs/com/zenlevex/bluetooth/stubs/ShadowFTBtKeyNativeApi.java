package com.zenlevex.bluetooth.stubs;

import com.zenlevex.bluetooth.key.ckey.FTBtKeyNativeApi;
import com.zenlevex.bluetooth.sdk.utils.StrUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the key's native library, the caller of the ckey door: a Robolectric shadow of
 * the FTBtKeyNativeApi natives (use it with {@code @Config(shadows = ShadowFTBtKeyNativeApi.class)})
 * that records every event the SDK reports, in order, for the example and the tests to read.
 */
@Implements(FTBtKeyNativeApi.class)
public class ShadowFTBtKeyNativeApi {

    /** One recorded native call. */
    public static final class Call {
        public final String method;
        public final int code;
        public final String name;
        public final String address;
        public final byte[] data;

        Call(String method, int code, String name, String address, byte[] data) {
            this.method = method;
            this.code = code;
            this.name = name;
            this.address = address;
            this.data = data;
        }

        @Override
        public String toString() {
            return method + "(" + code + (name != null ? ", " + name + ", " + address : "")
                    + (data != null ? ", " + StrUtil.byteArr2HexStr(data) : "") + ")";
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    /** The calls of one native method, in order. */
    public static List<Call> of(String method) {
        List<Call> result = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.method.equals(method)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    @Implementation
    protected static void native_scanCallback(int scanState, String deviceName, String deviceAddress) {
        calls.add(new Call("native_scanCallback", scanState, deviceName, deviceAddress, null));
    }

    @Implementation
    protected static void native_onConnectionBroken(int conHandler, String deviceName, String deviceAddress) {
        calls.add(new Call("native_onConnectionBroken", conHandler, deviceName, deviceAddress, null));
    }

    @Implementation
    protected static void native_onRecvData(int recvState, byte[] recvData, int recvDataLen) {
        byte[] data = recvData == null ? null : Arrays.copyOf(recvData, Math.max(recvDataLen, 0));
        calls.add(new Call("native_onRecvData", recvState, null, null, data));
    }
}
