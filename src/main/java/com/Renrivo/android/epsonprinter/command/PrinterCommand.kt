/*
 * Adds a printer target to an EpsonCommand: a fixed address, an Activity with an NFC scan
 * duration, or reuse of the last address.
 */
package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback

/**
 * Passes null to EpsonCommand between disconnectAfterCommand and the callback.
 */
abstract class PrinterCommand(
    name: String,
    val printerAddress: String?,
    val activity: Activity?,
    val nfcScanDurationMs: Int?,
    val useLastPrinterAddress: Boolean,
    maxSizeCommandQueue: Int,
    enqueueTimeoutMs: Int,
    connectTimeoutMs: Int,
    disconnectAfterCommand: Boolean = false,
    callback: PrinterCommandCallback
) : EpsonCommand(name, maxSizeCommandQueue, enqueueTimeoutMs, connectTimeoutMs, disconnectAfterCommand, null, callback)
