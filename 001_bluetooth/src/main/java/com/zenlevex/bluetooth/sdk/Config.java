/*
 * Two compile-time flags: one for debug support and one for whether bonding is needed.
 */
package com.zenlevex.bluetooth.sdk;

public class Config {
    /**
     * 是否支持调试
     */
    public static final boolean FLAG_ENABLE_DEBUG = false;

    /**
     * 是否需要绑定
     */
    public static final boolean FLAG_ENABLE_BOND = true;
}
