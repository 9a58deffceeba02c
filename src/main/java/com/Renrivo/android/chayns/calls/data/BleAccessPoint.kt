package com.Renrivo.android.chayns.calls.data

/** A Wi-Fi access point seen by a BLE setup peripheral. */
class BleAccessPoint(
    val name: String,
    val rssi: Int,
    val frequency: Int,
    val authentication: Boolean
)
