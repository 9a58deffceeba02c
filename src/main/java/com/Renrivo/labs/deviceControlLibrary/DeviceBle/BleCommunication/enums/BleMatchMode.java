package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums;

import android.bluetooth.le.ScanSettings;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads and writes a number: 0 aggressive, 1 sticky. The Android constants are 1 and 2.
 */
public enum BleMatchMode {
    @SerializedName("0") AGGRESSIVE(ScanSettings.MATCH_MODE_AGGRESSIVE),
    @SerializedName("1") STICKY(ScanSettings.MATCH_MODE_STICKY);

    private final int androidMatchMode;

    BleMatchMode(int androidMatchMode) {
        this.androidMatchMode = androidMatchMode;
    }

    public int getAndroidMatchMode() {
        return androidMatchMode;
    }
}
