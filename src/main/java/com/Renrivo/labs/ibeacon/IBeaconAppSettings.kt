package com.renrivo.labs.ibeacon

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/** The beacon adds no settings of its own; the type keeps IBeaconModule.getInstance limited to its settings. */
class IBeaconAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
