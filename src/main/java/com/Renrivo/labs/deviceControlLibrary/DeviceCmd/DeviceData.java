package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;

/**
 * What a module knows about one device: filled from its advertisement and from the data it
 * reads or gets notified. Subclasses add the device-specific fields.
 */
public abstract class DeviceData {

    private transient String mac;
    private transient long lastScanRecordTimestampMs = 0;

    /**
     * @return true when the read data changed a value
     */
    public abstract boolean update(BleReadCommand readCmd) throws DeviceException;

    /**
     * Subclasses parse the advertisement first and then call this to note when and from which
     * device it came.
     */
    public void updateByScanRecord(byte[] scanRecord, ScanRecord scanRecordObj, String mac) {
        if (mac != null) {
            this.mac = mac;
        }
        if (scanRecord != null || scanRecordObj != null) {
            this.lastScanRecordTimestampMs = System.currentTimeMillis();
        }
    }

    public String getMac() {
        return mac;
    }

    public long getLastScanRecordTimestampMs() {
        return lastScanRecordTimestampMs;
    }
}
