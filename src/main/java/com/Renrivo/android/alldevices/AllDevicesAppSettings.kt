package com.renrivo.android.alldevices

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/**
 * The scan of all devices adds no settings of its own.
 */
class AllDevicesAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
