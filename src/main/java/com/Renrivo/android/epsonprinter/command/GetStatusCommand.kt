package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.interfaces.GetStatusCallback

/**
 * A command to the status of the printer.
 * The command can only be executed if a printer is already connected. See the [ConnectCommand] or [PrinterConnectButton] for details on how to connect to a printer.
 *
 * If [PrinterManager.errorHandlingEnabled] is true - automatically sends an error message if printer is offline.<br>
 * If [PrinterManager.cutUnfinishedHtmlJobsHandlingEnabled] is true - automatically cancels an unfinished HTML.<br>
 *
 * @param printerAddress optional, the address of the printer. Can be a MAC address ("XX:XX:XX:XX:XX:XX" format) or a Bluetooth name.
 * @param activity optional, required if printerAddress is empty and
 *                 [com.renrivo.android.epsonprinter.PrinterManager.nfcEnabled] and [com.renrivo.android.epsonprinter.PrinterManager.nfcForPrinterAddressEnabled] are both true.
 * @param nfcScanDurationMs optional, determines the maximum amount of time (ms) reading of an NFC tag can take. If reading exceeds this duration - the command is cancelled.
 * @param useLastPrinterAddress if true and printerAddress is empty or equals "AUTO" - use last known printer address.
 * @param connectIfNecessary if true, connects to [printerAddress] if not currently connected to [printerAddress] printer.<br>
 *                           If connected to another or no printer (and [printerAddress] is NOT null/"AUTO") -> Connect to printer with [printerAddress] to execute the [PrintBitmapCommand].<br>
 *                           If connected to another printer (and [printerAddress] is null/"AUTO") -> Use current printer, even though it was not specicified with [printerAddress], to execute the [PrintBitmapCommand].<br>
 * @param disconnectAfterCommand if true - disconnect after performing the command.
 * @param connectTimeoutMs the maximum time (ms) connecting can take.<br>Value is restricted to 5000 - 30000:<br>
 *                         if value < 5000 -> 5000 is used; if value > 30000 -> 30000 is used.<br>
 * @param maxSizeCommandQueue Max. size for internal command queue, ignored if command queue already has a size.
 * @param enqueueTimeoutMs Max. time (ms) for successfully enqueuing this command to internal command queue.
 * @param callback The command callback.<br>
 * => The status is available as status as [GetStatusCallbackData] in [GetStatusCallback.onSuccess].
 * e.g:
 * ```
 * override fun onSuccess(data: Any?) {
 *                     Log.i("GetStatus", "onSuccess, data: $data")
 *                     val statusData = data as GetStatusCallbackData
 * }
 * ```
 * @see ntf.androidDialogs.dialogs.nfcDialog.NfcDialogActivity
 */
class GetStatusCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean = false,
    val connectIfNecessary: Boolean,
    disconnectAfterCommand: Boolean = false,
    connectTimeoutMs: Int = 10000,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: GetStatusCallback
): PrinterCommand(
    "GetStatusCommand",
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
