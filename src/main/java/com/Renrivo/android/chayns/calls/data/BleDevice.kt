package com.Renrivo.android.chayns.calls.data

/** A BLE setup peripheral's own data, as decoded from its answer. */
class BleDevice(
    val name: String,
    val address: String,
    val createdDate: String,
    val deviceInfo: String,
    val isActive: Boolean,
    val hasPinTraffic: Boolean,
    val hasBoxTraffic: Boolean,
    val hasAnpTraffic: Boolean?,
    val boxLicenseAvailable: Boolean?
)
