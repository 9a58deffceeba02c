// Stand-in for the Kontakt.io Android SDK (com.kontaktio:sdk, not served by any registry).
package com.kontakt.sdk.android.ble.configuration;

import android.bluetooth.le.ScanSettings;

public enum ScanMode {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    BALANCED(ScanSettings.SCAN_MODE_BALANCED),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY);

    public final int androidScanMode;

    ScanMode(int androidScanMode) {
        this.androidScanMode = androidScanMode;
    }
}
