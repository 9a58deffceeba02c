package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Snapshot of a device handed to subscribers. signal and avgSignal are the last and the averaged
 * rssi (null for a lost device); distance is in meters, -1.0 if unknown.
 */
data class Airdentify(
    val id: String,
    val dType: DiscoveryType,
    val type: AirdentifyBase.Type,
    val os: String,
    val signal: Int?,
    val avgSignal: Int?,
    val distance: Double
)
