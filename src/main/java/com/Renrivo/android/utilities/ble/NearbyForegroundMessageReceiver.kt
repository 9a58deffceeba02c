package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.Message

/**
 * Passes Nearby messages as device ids to a foreground subscription; unknown messages are dropped.
 */
class NearbyForegroundMessageReceiver(private val subscription: NearbyForegroundSubscription) {
    fun onFound(message: Message?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        subscription.onAirdentifyDiscovered(beacon.id, beacon.os, beacon.type)
    }

    fun onLost(message: Message?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        subscription.onAirdentifyLost(beacon.id, beacon.type)
    }

    fun onDistanceChanged(message: Message?, distance: Distance?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        subscription.onDistanceChanged(beacon.id, beacon.type, distance)
    }

    fun onBleSignalChanged(message: Message?, bleSignal: BleSignal?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        subscription.onBleSignalChanged(beacon.id, beacon.type, bleSignal)
    }
}
