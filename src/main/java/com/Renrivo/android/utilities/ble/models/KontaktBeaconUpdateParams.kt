package com.renrivo.android.utilities.ble.models

import android.content.Context

import com.kontakt.sdk.android.common.profile.IBeaconDevice
import com.renrivo.android.utilities.ble.BleMangerResult

/**
 * A requested configuration update of a Kontakt beacon; it starts once the scanner sees the
 * beacon again (setDevice).
 */
class KontaktBeaconUpdateParams(
    val id: String,
    val uid: String,
    val callback: BleMangerResult,
    val context: Context
) {
    var iBeaconDevice: IBeaconDevice? = null
        private set
    var inProgress = false
        private set

    fun setDevice(device: IBeaconDevice) {
        iBeaconDevice = device
    }

    fun setStarted() {
        inProgress = true
    }
}
