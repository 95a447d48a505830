/*
 * Holds the UUIDs of one device profile: a service and characteristic each for writing, reading
 * and notifying, plus the notify descriptor. In LeBluetoothCommunicate, writeData uses the write
 * pair and setCharacteristicNotification uses the notify triple. Both read the getters each time
 * they run, so changing a field takes effect on the next call.
 */
package com.zenlevex.bluetooth.sdk.device.le;

import java.util.UUID;

public class LeBluetoothCommUuids {

    private UUID writeService;
    private UUID readService;
    private UUID notifyService;
    private UUID writeCharacteristic;
    private UUID readCharacteristic;
    private UUID notifyCharacteristic;
    private UUID notifyDescriptors;


    /**
     * Each string is parsed with UUID.fromString, which throws IllegalArgumentException on
     * malformed text and NullPointerException on null, so one bad argument fails the whole
     * construction.
     */
    public LeBluetoothCommUuids(String writeService, String readService,
                                String notifyService, String writeCharacteristic, String readCharacteristic,
                                String notifyCharacteristic, String notifyDescriptors){
        this.writeService = UUID.fromString(writeService);
        this.readService = UUID.fromString(readService);
        this.notifyService = UUID.fromString(notifyService);
        this.writeCharacteristic = UUID.fromString(writeCharacteristic);
        this.readCharacteristic = UUID.fromString(readCharacteristic);
        this.notifyCharacteristic = UUID.fromString(notifyCharacteristic);
        this.notifyDescriptors = UUID.fromString(notifyDescriptors);
    }


    /**
     * The values are stored as given, so null passes here and only fails later, when the GATT
     * lookups use it.
     */
    public LeBluetoothCommUuids(UUID writeService, UUID readService,
                                UUID notifyService, UUID writeCharacteristic, UUID readCharacteristic,
                                UUID notifyCharacteristic, UUID notifyDescriptors) {
        this.writeService = writeService;
        this.readService = readService;
        this.notifyService = notifyService;
        this.writeCharacteristic = writeCharacteristic;
        this.readCharacteristic = readCharacteristic;
        this.notifyCharacteristic = notifyCharacteristic;
        this.notifyDescriptors = notifyDescriptors;
    }

    public UUID getWriteService() {
        return writeService;
    }

    /**
     * Every setter parses a string the same way the string constructor does. There are no
     * UUID-typed setters, so a null cannot be set through them.
     */
    public void setWriteService(String writeService) {
        this.writeService = UUID.fromString(writeService);
    }

    public UUID getReadService() {
        return readService;
    }

    public void setReadService(String readService) {
        this.readService = UUID.fromString(readService);
    }

    public UUID getNotifyService() {
        return notifyService;
    }

    public void setNotifyService(String notifyService) {
        this.notifyService = UUID.fromString(notifyService);
    }

    public UUID getWriteCharacteristic() {
        return writeCharacteristic;
    }

    public void setWriteCharacteristic(String writeCharacteristic) {
        this.writeCharacteristic = UUID.fromString(writeCharacteristic);
    }

    public UUID getReadCharacteristic() {
        return readCharacteristic;
    }

    public void setReadCharacteristic(String readCharacteristic) {
        this.readCharacteristic = UUID.fromString(readCharacteristic);
    }

    public UUID getNotifyCharacteristic() {
        return notifyCharacteristic;
    }

    public void setNotifyCharacteristic(String notifyCharacteristic) {
        this.notifyCharacteristic = UUID.fromString(notifyCharacteristic);
    }

    public UUID getNotifyDescriptors() {
        return notifyDescriptors;
    }

    public void setNotifyDescriptors(String notifyDescriptors) {
        this.notifyDescriptors = UUID.fromString(notifyDescriptors);
    }
}
