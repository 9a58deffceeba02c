package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener

/**
 * The Nearby listener of the foreground scan; hands every message to the receiver.
 */
class NearbyMessageListener(private val receiver: NearbyForegroundMessageReceiver) : MessageListener() {
    override fun onFound(message: Message?) = receiver.onFound(message)

    override fun onLost(message: Message?) = receiver.onLost(message)

    override fun onDistanceChanged(message: Message?, distance: Distance?) = receiver.onDistanceChanged(message, distance)

    override fun onBleSignalChanged(message: Message?, bleSignal: BleSignal?) = receiver.onBleSignalChanged(message, bleSignal)
}
