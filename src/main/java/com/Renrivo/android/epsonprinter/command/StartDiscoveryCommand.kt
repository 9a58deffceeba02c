/*
 * Base for discovery commands: it holds the discovery duration and whether to stop after a device
 * is found, and passes 0 as connect timeout.
 */
package com.renrivo.android.epsonprinter.command

import com.renrivo.android.epsonprinter.interfaces.DiscoveryCallback

abstract class StartDiscoveryCommand(
    name: String,
    val discoveryDurationMs: Int,
    val stopDiscoveryAfterDeviceFound: Boolean,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: DiscoveryCallback,
) : EpsonCommand(name, maxSizeCommandQueue, enqueueTimeoutMs, 0, callback = callback)
