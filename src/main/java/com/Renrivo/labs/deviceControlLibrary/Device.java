package com.renrivo.labs.deviceControlLibrary;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice;
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;

/**
 * The device as the app sees it: identity, last advertisement, connection state and the
 * module-specific data.
 */
public class Device {
    private final transient DeviceControlModule module;
    private String mac;
    public String name;
    private Integer rssi;
    private transient byte[] scanRecord;
    private transient ScanRecord scanRecordObj;
    private DeviceConnectionState connectionState = DeviceConnectionState.DISCONNECTED;
    private DeviceData data;

    public Device(DeviceControlModule module) {
        this.module = module;
        this.data = module.getEmptyDeviceData();
    }

    public Device(DeviceControlModule module, BleDevice bleDevice, DeviceConnectionState connectionState) {
        this(module);
        this.mac = bleDevice.getAddress();
        this.name = bleDevice.getName();
        this.rssi = bleDevice.getRssi();
        this.scanRecord = bleDevice.getScanRecord();
        this.scanRecordObj = bleDevice.getScanRecordObj();
        this.connectionState = connectionState;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public ScanRecord getScanRecordObj() {
        return scanRecordObj;
    }

    public void setScanRecordObj(ScanRecord scanRecordObj) {
        this.scanRecordObj = scanRecordObj;
    }

    public DeviceConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(DeviceConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    public DeviceData getData() {
        return data;
    }

    /**
     * Replaces the data by the module's empty data, e.g. after a disconnect.
     */
    public void resetData() {
        this.data = module.getEmptyDeviceData();
    }

    public boolean hasMac(String mac) {
        return mac != null && this.mac != null && this.mac.equalsIgnoreCase(mac);
    }

    public boolean hasName(String name) {
        return name != null && this.name != null && this.name.equalsIgnoreCase(name);
    }
}
