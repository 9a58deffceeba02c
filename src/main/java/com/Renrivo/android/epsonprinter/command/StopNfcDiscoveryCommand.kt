/*
 * Ends NFC discovery for the given Activity and reports through a StopNfcDiscoveryCallback. The
 * enqueue timeout defaults to 5000 ms.
 */
package com.renrivo.android.epsonprinter.command

import android.app.Activity

class StopNfcDiscoveryCommand(
    val activity: Activity,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 5000,
    callback: StopNfcDiscoveryCallback
) : EpsonCommand("StopNfcDiscoveryCommand", maxSizeCommandQueue, enqueueTimeoutMs, 0, callback = callback)
