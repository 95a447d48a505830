package com.zenlevex.bluetooth;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "com.zenlevex.bluetooth";
    @Deprecated
    public static final String APPLICATION_ID = "com.zenlevex.bluetooth";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "2.0.21.1022";
    // Fields from build type: debug
    public static final boolean libDebug = true;
}
