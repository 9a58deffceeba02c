package com.renrivo.android.utilities.ble

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

/**
 * Carries the beacons that NearbyBeaconService gets from the background scan to the subscription,
 * on the handler's thread.
 */
class NearbySubscriptionReceiver(handler: Handler) : ResultReceiver(handler) {
    private var subscription: NearbySubscription? = null

    fun setSubscription(subscription: NearbySubscription?) {
        this.subscription = subscription
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        if (resultCode != RESULT_FOUND) return
        val beacon = NearbyBeaconId.parse(resultData?.getByteArray(EXTRA_CONTENT)) ?: return
        subscription?.onAirdentifyDiscovered(beacon.id, beacon.os, beacon.type)
    }

    companion object {
        const val RESULT_FOUND = 1
        const val EXTRA_CONTENT = "content"
    }
}
