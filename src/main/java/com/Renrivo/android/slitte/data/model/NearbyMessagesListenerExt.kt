package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.renrivo.android.utilities.ble.NearbyBeaconId

/**
 * Nearby listener that passes the iBeacons found as ids to the callback. Without a callback it
 * only holds a subscription, e.g. to ask for the Nearby consent.
 */
open class NearbyMessagesListenerExt(private val callback: NearbyForegroundScanManager.NearbyCallback? = null) : MessageListener() {

    override fun onFound(message: Message?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        callback?.onAirdentifyDiscovered(beacon.id, beacon.os, beacon.type)
    }

    override fun onLost(message: Message?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        callback?.onAirdentifyLost(beacon.id, beacon.type)
    }

    override fun onDistanceChanged(message: Message?, distance: Distance?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        callback?.onDistanceChanged(beacon.id, beacon.type, distance)
    }

    override fun onBleSignalChanged(message: Message?, bleSignal: BleSignal?) {
        val beacon = NearbyBeaconId.parse(message) ?: return
        callback?.onBleSignalChanged(beacon.id, beacon.type, bleSignal)
    }
}
