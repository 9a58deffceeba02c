package com.renrivo.labs.ride

/** An app outside the cart sent the unlock to this app's ride server. */
fun interface DeviceUnlockCallback {
    fun onUnlock()
}
