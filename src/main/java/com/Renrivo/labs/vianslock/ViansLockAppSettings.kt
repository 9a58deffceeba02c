package com.renrivo.labs.vianslock

import com.renrivo.labs.deviceControlLibrary.DeviceAppSettings

/**
 * Adds how long a lock's next free fingerprint index stays cached (ViansLockCache); 0 or less
 * turns the cache off.
 */
class ViansLockAppSettings(
    fallbackCommandExecutionTimeout: Int,
    validateBookingUrl: String?,
    val maxCacheTimeSavedViansLockFingerPrintsS: Int
) : DeviceAppSettings(fallbackCommandExecutionTimeout, validateBookingUrl)
