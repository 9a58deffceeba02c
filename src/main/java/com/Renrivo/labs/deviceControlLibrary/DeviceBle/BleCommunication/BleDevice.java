package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

/**
 * A device seen by a scan or reached through a GATT connection, with its last advertisement.
 */
@SuppressLint("MissingPermission")
public class BleDevice {
    private final BluetoothDevice bluetoothDevice;
    private BluetoothGatt gatt;
    private String name;
    private Integer rssi;
    private ScanRecord scanRecordObj;

    public BleDevice(BluetoothDevice bluetoothDevice, String name, Integer rssi, ScanRecord scanRecord) {
        this.bluetoothDevice = bluetoothDevice;
        this.name = name;
        this.rssi = rssi;
        this.scanRecordObj = scanRecord;
    }

    public BleDevice(ScanResult scanResult) {
        this(scanResult.getDevice(),
                scanResult.getScanRecord() != null && scanResult.getScanRecord().getDeviceName() != null
                        ? scanResult.getScanRecord().getDeviceName() : safeName(scanResult.getDevice()),
                scanResult.getRssi(), scanResult.getScanRecord());
    }

    public BleDevice(BluetoothGatt gatt) {
        this(gatt.getDevice(), safeName(gatt.getDevice()), null, null);
        this.gatt = gatt;
    }

    private static String safeName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public String getName() {
        return name;
    }

    public Integer getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecordObj == null ? null : scanRecordObj.getBytes();
    }

    public ScanRecord getScanRecordObj() {
        return scanRecordObj;
    }

    /**
     * Takes name, RSSI and advertisement of a newer sighting of the same device.
     */
    public void update(BleDevice newer) {
        if (newer.name != null) name = newer.name;
        if (newer.rssi != null) rssi = newer.rssi;
        if (newer.scanRecordObj != null) scanRecordObj = newer.scanRecordObj;
    }

    public boolean hasMac(String mac) {
        return mac != null && getAddress() != null && getAddress().equalsIgnoreCase(mac);
    }

    public boolean hasName(String name) {
        return name != null && this.name != null && this.name.equalsIgnoreCase(name);
    }

    public boolean endsWithName(String name) {
        return name != null && this.name != null && this.name.toUpperCase().endsWith(name.toUpperCase());
    }

    /**
     * The first characteristic of the discovered services that can be written, or null before
     * discovery.
     */
    public BluetoothGattCharacteristic getDefaultCharacteristicToWrite() {
        if (gatt == null) {
            return null;
        }
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                int properties = characteristic.getProperties();
                if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "BleDevice{" + getAddress() + ", " + name + ", rssi " + rssi + "}";
    }
}
