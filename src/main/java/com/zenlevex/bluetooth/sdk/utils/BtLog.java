/*
 * Wraps android.util.Log's info, debug and error calls, with and without a Throwable. Each one
 * logs only when BuildConfig.libDebug is true, so with it false every call does nothing.
 */
package com.zenlevex.bluetooth.sdk.utils;

import android.util.Log;

import com.zenlevex.bluetooth.BuildConfig;

/**
 * <p>
 * <p>日志工具：仅在 BuildConfig.libDebug 为 true 时输出到 android.util.Log</p>
 */
public class BtLog {

    public static void i(String tag, String msg) {
        // The flag is checked inside the call, so callers still build their message strings even
        // when nothing is logged.
        if (BuildConfig.libDebug) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (BuildConfig.libDebug) {
            Log.i(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (BuildConfig.libDebug) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (BuildConfig.libDebug) {
            Log.d(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg) {
        if (BuildConfig.libDebug) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (BuildConfig.libDebug) {
            Log.e(tag, msg, tr);
        }
    }
}
