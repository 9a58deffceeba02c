package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import android.bluetooth.le.ScanSettings;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads and writes the Android scan mode number (e.g. "scanMode": 2).
 */
public enum BleScanMode {
    @SerializedName("-1") OPPORTUNISTIC(ScanSettings.SCAN_MODE_OPPORTUNISTIC),
    @SerializedName("0") LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    @SerializedName("1") BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    @SerializedName("2") LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private final int numVal;

    BleScanMode(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }
}
