package com.renrivo.labs.ride

interface DeviceConnectionCallback {
    fun onConnectionStateChanged(connected: Boolean, name: String?, address: String)

    /** The motor's telemetry service was found: its values can be read and written now. */
    fun onMotorServiceDiscovered()
}
