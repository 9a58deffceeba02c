package com.renrivo.labs.extremelineheater

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/**
 * The heater adds no settings of its own; the type keeps ElHeaterModule.getInstance limited to
 * heater settings.
 */
class ElHeaterAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
