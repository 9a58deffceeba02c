package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.PrinterCommandCallback

/**
 * A command to connect to a printer.
 *
 * @param printerAddress optional, the address of the printer. Can be a MAC address ("XX:XX:XX:XX:XX:XX" format) or a Bluetooth name.
 * @param activity optional, required if printerAddress is empty and
 *                 [com.renrivo.android.epsonprinter.PrinterManager.nfcEnabled] and [com.renrivo.android.epsonprinter.PrinterManager.nfcForPrinterAddressEnabled] are both true.
 * @param nfcScanDurationMs optional, determines the maximum amount of time (ms) reading of an NFC tag can take. If reading exceeds this duration - the command is cancelled.
 * @param useLastPrinterAddress if true and printerAddress is empty or equals "AUTO" - use last known printer address.
 * @param forceReconnect if true, disconnect first (if currently connected to a printer) to force a new connection.
 * @param connectTimeoutMs the maximum time (ms) connecting can take.<br>Value is restricted to 5000 - 30000:
 * if value < 5000 -> 5000 is used; if value > 30000 -> 30000 is used.<br>
 * @param maxSizeCommandQueue Max. size for internal command queue, ignored if command queue already has a size.
 * @param enqueueTimeoutMs Max. time (ms) for successfully enqueuing this command to internal command queue.
 * @param callback receives command callbacks.
 *
 * @see ntf.androidDialogs.dialogs.nfcDialog.NfcDialogActivity
 * @see EpsonCommand.callback
 */
class ConnectCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean = false,
    val forceReconnect: Boolean = false,
    connectTimeoutMs: Int = 10000,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: PrinterCommandCallback
): PrinterCommand(
    name =  "ConnectCommand",
    printerAddress = printerAddress,
    activity = activity,
    nfcScanDurationMs = nfcScanDurationMs,
    useLastPrinterAddress = useLastPrinterAddress,
    maxSizeCommandQueue = maxSizeCommandQueue,
    enqueueTimeoutMs = enqueueTimeoutMs,
    connectTimeoutMs = connectTimeoutMs,
    callback = callback
)
