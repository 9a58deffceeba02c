package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback

/**
 * A command to open the cash drawer connected to the printer (a pulse on its drawer connector).
 * Connects to the printer if necessary.
 *
 * @param printerAddress optional, the address of the printer.
 * @param activity optional, required if printerAddress is empty and no last printer is used (NFC scan).
 * @param nfcScanDurationMs optional, the maximum time (ms) reading of an NFC tag can take.
 * @param useLastPrinterAddress if true - use the last known printer address.
 * @param callback receives the command's progress and errors.
 */
class OpenCashDrawerCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean = false,
    connectTimeoutMs: Int = 10000,
    disconnectAfterCommand: Boolean = false,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: PrinterCommandCallback
) : PrinterCommand(
    "OpenCashDrawerCommand",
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
