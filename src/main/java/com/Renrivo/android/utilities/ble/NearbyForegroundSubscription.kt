package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase

/**
 * Receives what BleManager.startNearbyForegroundScanning finds.
 */
abstract class NearbyForegroundSubscription {
    abstract fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)

    abstract fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)

    abstract fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)

    abstract fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)

    abstract fun onSubscriptionExpired()
}
