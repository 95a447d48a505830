/*
 * Compile-time constants holding the SDK version string and its debug and bond flags.
 */
package com.zenlevex.bluetooth.sdk;

public class Config {

    public static final String VERSION = "1.1.1";

    public static final boolean FLAG_ENABLE_DEBUG = false;

    public static final boolean FLAG_ENABLE_BOND = true;

}
