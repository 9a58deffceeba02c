package com.renrivo.labs.ride

/** The state of the link to the ride server in the cart, and what each forwarded action did. */
enum class ExternalRideServerStatus {
    SCANNING, CONNECTING, CONNECTED, READY, DISCONNECTED,
    UNLOCKED, PWR_ON, PWR_OFF, DRIVE_FORWARD, DRIVE_BACKWARD, DRIVE_NEUTRAL,
    ERROR, SERVICE_DENIED
}
