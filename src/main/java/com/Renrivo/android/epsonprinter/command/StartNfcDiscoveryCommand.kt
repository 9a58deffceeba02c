package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback

/**
 * A discovery process will be opened, where real devices can only be scanned and discovered via NFC.
 * Use \p StopNfcDiscoveryCommand to get informed when the discovery is over.
 */
class StartNfcDiscoveryCommand(
    val activity: Activity,
    discoveryDurationMs: Int,
    stopDiscoveryAfterDeviceFound: Boolean,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 5000,
    callback: DiscoveryCallback,
) : StartDiscoveryCommand("StartNfcDiscoveryCommand", discoveryDurationMs, stopDiscoveryAfterDeviceFound, maxSizeCommandQueue, enqueueTimeoutMs, callback)
