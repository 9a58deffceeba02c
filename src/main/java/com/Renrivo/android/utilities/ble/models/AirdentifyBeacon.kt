package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.BleManager

/**
 * A beacon, identified by major:minor.
 */
class AirdentifyBeacon(
    mac: String,
    os: String?,
    val major: Int,
    val minor: Int,
    uniqueId: String,
    rssi: Int,
    txPower: Int,
    batteryPower: Int
) : AirdentifyBase(mac, os, BleManager.formatDeviceId(major, minor), rssi, txPower, Type.Beacon) {
    override val uid: String? = uniqueId

    init {
        if (batteryPower >= 0) batteryPercent = batteryPower
    }
}
