/*
 * Compile-time constants for the SDK: a version string and two boolean switches.
 */
package com.zenlevex.bluetooth.sdk;

public class Config {
	//lib version
	public final static String VERSION = "1.1.1";
	public final static boolean FLAG_ENABLE_DEBUG = true;
	public final static boolean FLAG_ENABLE_BOND = true;

}
