package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.SubscribeCallback

/**
 * Tells the foreground subscription when Nearby ends the subscription.
 */
class NearbyForegroundSubscribeCallback(private val subscription: NearbyForegroundSubscription) : SubscribeCallback() {
    override fun onExpired() {
        subscription.onSubscriptionExpired()
    }
}

/**
 * Tells the background subscription when Nearby ends the subscription.
 */
class NearbyBackgroundSubscribeCallback(private val subscription: NearbySubscription) : SubscribeCallback() {
    override fun onExpired() {
        subscription.onSubscriptionExpired()
    }
}
