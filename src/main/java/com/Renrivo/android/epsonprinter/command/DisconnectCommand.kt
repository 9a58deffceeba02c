package com.renrivo.android.epsonprinter.command

import com.renrivo.android.epsonprinter.interfaces.EpsonCommandCallback

/**
 * A command to disconnect from a printer.
 *
 * @param printerAddress the address of the printer. Can be a MAC address ("XX:XX:XX:XX:XX:XX" format) or a Bluetooth name.
 * @param forceDisconnect disconnect if currently connected - regardless if connected to the requested printer. <i>Note:</i> Improper use may lead to unexpected behaviour, if
 *                        multiple printers are used. Make sure to disconnect before connecting to another printer if running in
 *                        single printer mode..
 * @param maxSizeCommandQueue Max. size for internal command queue, ignored if command queue already has a size.
 * @param enqueueTimeoutMs Max. time (ms) for successfully enqueuing this command to internal command queue.
 * @param callback receives command callbacks.
 *
 * @see EpsonCommand.callback
 */
class DisconnectCommand(
    val printerAddress: String,
    val forceDisconnect: Boolean = false,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: EpsonCommandCallback
): EpsonCommand(
    name = "DisconnectCommand",
    maxSizeCommandQueue = maxSizeCommandQueue,
    enqueueTimeoutMs = enqueueTimeoutMs,
    connectTimeoutMs = 0,
    disconnectAfterCommand = false,
    callback = callback
)
