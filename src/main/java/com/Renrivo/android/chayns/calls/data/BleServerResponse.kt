/*
 * Carries a BLE status code, default 0, and an optional device list.
 */
package com.Renrivo.android.chayns.calls.data

data class BleServerResponse(
        var bleStatus: Int = 0,
        var devices: List<BleDevice>? = null
)
