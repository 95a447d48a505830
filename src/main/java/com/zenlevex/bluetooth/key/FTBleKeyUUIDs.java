/*
 * Picks the GATT service and characteristic IDs to use for a connected key. configUUIDs scans a
 * discovered service list against several fixed service profiles and, on the first hit, copies
 * that profile's service, write and notify IDs into three public static fields. Those static
 * fields are the shared state: they start null and keep their last values until a later successful
 * configUUIDs call replaces them. All profiles share the same descriptor ID, held separately in
 * notifyDescUUID.
 */
package com.zenlevex.bluetooth.key;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattService;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class FTBleKeyUUIDs {

	/**
	 * serviceUUID, writeCharUUID and notifyCharUUID are always overwritten together by
	 * configUUIDs, so after a successful call they describe one matching profile.
	 */
	public static UUID serviceUUID = null;
	public static UUID writeCharUUID = null;
	public static UUID notifyCharUUID = null;
	/**
	 * Holds the same string as every *_DESC_NOTIF constant below, and configUUIDs never changes
	 * it.
	 */
	public static UUID notifyDescUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	

	/**
	 * Each group of four constants is one profile: service, write characteristic, notify
	 * characteristic and notify descriptor; configUUIDs copies the first three into the static
	 * fields.
	 */
	public final static UUID NEW_C3_SERVICE = UUID.fromString("46540001-0001-00c3-0000-465453414645");
	public final static UUID NEW_C3_CHAR_WRITE = UUID.fromString("46540002-0001-00c3-0000-465453414645");
	public final static UUID NEW_C3_CHAR_NOTIF = UUID.fromString("46540003-0001-00c3-0000-465453414645");
	public final static UUID NEW_C3_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	
	public final static UUID C4_SERVICE = UUID.fromString("46540001-0001-00c4-0000-465453414645");
	public final static UUID C4_CHAR_WRITE = UUID.fromString("46540002-0001-00c4-0000-465453414645");
	public final static UUID C4_CHAR_NOTIF = UUID.fromString("46540003-0001-00c4-0000-465453414645");
	public final static UUID C4_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID ICBC_SERVICE = UUID.fromString("46540001-0001-00c3-0001-465453414645");
	public final static UUID ICBC_CHAR_WRITE = UUID.fromString("46540002-0001-00c3-0001-465453414645");
	public final static UUID ICBC_CHAR_NOTIF = UUID.fromString("46540003-0001-00c3-0001-465453414645");
	public final static UUID ICBC_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	
	public final static UUID FT_SERVICE = UUID.fromString("48eb9001-f352-5fa0-9b06-8fcaa22602cf");
	public final static UUID FT_CHAR_WRITE = UUID.fromString("48eb9002-f352-5fa0-9b06-8fcaa22602cf");
	public final static UUID FT_CHAR_NOTIF = UUID.fromString("48eb9003-f352-5fa0-9b06-8fcaa22602cf");
	public final static UUID FT_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID JUBITER_SERVICE = UUID.fromString("46540001-0001-00c3-0001-465453414645");
	public final static UUID JUBITER_CHAR_WRITE = UUID.fromString("46540002-0001-00c3-0001-465453414645");
	public final static UUID JUBITER_CHAR_NOTIF = UUID.fromString("46540003-0001-00c3-0001-465453414645");
	public final static UUID JUBITER_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final static UUID JUBITER_G2_SERVICE = UUID.fromString("46540001-0001-00b1-0001-465453414645");
	public final static UUID JUBITER_G2_CHAR_WRITE = UUID.fromString("46540002-0001-00b1-0001-465453414645");
	public final static UUID JUBITER_G2_CHAR_NOTIF = UUID.fromString("46540003-0001-00b1-0001-465453414645");
	public final static UUID JUBITER_G2_DESC_NOTIF = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static UUID[] FT_SERVICE_UUIDs = {
			ICBC_SERVICE,
			C4_SERVICE,
			NEW_C3_SERVICE
	};
	


	/**
	 * Returns false for a null list without touching the static fields. The outer loop follows the
	 * list's own order, so the device's first recognised service decides the profile; for example
	 * a list of [ICBC_SERVICE, C4_SERVICE] selects the ICBC profile even though C4 is checked
	 * first.
	 */
	@SuppressLint("NewApi")
	public static boolean configUUIDs(List<BluetoothGattService> services) {
		if (services == null) {
			return false;
		}
	
		Iterator<BluetoothGattService> iter = services.iterator();
		while (iter.hasNext()) {
			BluetoothGattService service = iter.next();
			// Within one service, the checks run in this order and the first equal constant wins.
			if (service.getUuid().equals(C4_SERVICE)) {
				serviceUUID = C4_SERVICE;
				writeCharUUID = C4_CHAR_WRITE;
				notifyCharUUID = C4_CHAR_NOTIF;
				return true;
			}

			if (service.getUuid().equals(NEW_C3_SERVICE)) {
				serviceUUID = NEW_C3_SERVICE;
				writeCharUUID = NEW_C3_CHAR_WRITE;
				notifyCharUUID = NEW_C3_CHAR_NOTIF;
				return true;
			}

			if (service.getUuid().equals(ICBC_SERVICE)) {
				serviceUUID = ICBC_SERVICE;
				writeCharUUID = ICBC_CHAR_WRITE;
				notifyCharUUID = ICBC_CHAR_NOTIF;
				return true;
			}
			if (service.getUuid().equals(FT_SERVICE)) {
				serviceUUID = FT_SERVICE;
				writeCharUUID = FT_CHAR_WRITE;
				notifyCharUUID = FT_CHAR_NOTIF;
				return true;
			}

			if (service.getUuid().equals(JUBITER_SERVICE)) {
				serviceUUID = JUBITER_SERVICE;
				writeCharUUID = JUBITER_CHAR_WRITE;
				notifyCharUUID = JUBITER_CHAR_NOTIF;
				return true;
			}

			if (service.getUuid().equals(JUBITER_G2_SERVICE)) {
				serviceUUID = JUBITER_G2_SERVICE;
				writeCharUUID = JUBITER_G2_CHAR_WRITE;
				notifyCharUUID = JUBITER_G2_CHAR_NOTIF;
				return true;
			}
			
		}

		// Reached for an empty list or no match; the static fields keep any earlier values, so the
		// return value must be checked before they are used.
		return false;
	}

}
