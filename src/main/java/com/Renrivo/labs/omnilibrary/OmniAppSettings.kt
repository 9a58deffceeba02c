package com.renrivo.labs.omnilibrary

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/** The locks add no settings of their own; the type keeps OmniModule.getInstance limited to them. */
class OmniAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
