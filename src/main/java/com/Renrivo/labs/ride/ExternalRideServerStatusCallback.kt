package com.renrivo.labs.ride

fun interface ExternalRideServerStatusCallback {
    fun onChange(status: ExternalRideServerStatus)
}
