package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback

/**
 * A command to change the printer's settings used by the following print jobs.
 * Connects to the printer if necessary.
 *
 * @param printDensity optional, the print density in percent (70 - 130); null keeps the printer's density.
 * @param buzzerEnabled if true - the printer sounds its buzzer with each following print job.
 * @see OpenCashDrawerCommand for the other parameters.
 */
class SetPrinterSettingsCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean = false,
    val printDensity: Int?,
    val buzzerEnabled: Boolean,
    connectTimeoutMs: Int = 10000,
    disconnectAfterCommand: Boolean = false,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: PrinterCommandCallback
) : PrinterCommand(
    "SetPrinterSettingsCommand",
    printerAddress = printerAddress,
    activity = activity,
    nfcScanDurationMs = nfcScanDurationMs,
    useLastPrinterAddress = useLastPrinterAddress,
    maxSizeCommandQueue = maxSizeCommandQueue,
    enqueueTimeoutMs = enqueueTimeoutMs,
    connectTimeoutMs = connectTimeoutMs,
    disconnectAfterCommand = disconnectAfterCommand,
    callback = callback
)
