package com.renrivo.android.utilities.ble

import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Receives what BleManager.startNearbyBackgroundScanning finds; the background scan only reports
 * found devices.
 */
abstract class NearbySubscription {
    abstract fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)

    abstract fun onSubscriptionExpired()
}
