package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/**
 * The bike adds no settings of its own; the type keeps VanMoofModule.getInstance limited to bike
 * settings.
 */
class VanMoofAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
