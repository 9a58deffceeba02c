/*
 * Ends Bluetooth discovery under the name "StopDiscoveryCommand", carrying only queue settings and
 * a connect timeout of 0.
 */
package com.renrivo.android.epsonprinter.command

import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback

class StopBluetoothDiscoveryCommand(
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: EpsonCommandCallback
) : EpsonCommand("StopDiscoveryCommand", maxSizeCommandQueue, enqueueTimeoutMs, 0, callback = callback)
