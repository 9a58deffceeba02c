package com.renrivo.labs.pslocklibrary

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/** The lock adds no settings of its own; the type keeps PsLockModule.getInstance limited to its settings. */
class PsLockAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
