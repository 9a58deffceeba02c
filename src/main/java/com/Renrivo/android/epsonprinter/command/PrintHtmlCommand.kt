package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.enums.ColorMode
import com.renrivo.android.epsonprinter.enums.CompressMode
import com.renrivo.android.epsonprinter.enums.CutPaperMode
import com.renrivo.android.epsonprinter.enums.HalftoneMethod
import com.renrivo.android.epsonprinter.interfaces.PrintHtmlCallback

/**
 * Renders the given [html] to a bitmap and prints the resulting bitmap.
 *
 * The command can only be executed if a printer is already connected. See the [ConnectCommand] or [PrinterConnectButton] for details on how to connect to a printer.<br>
 * **Prints image on halftone level** (monochrome or color) -> overrides [PrinterSettings.colorMode], [PrinterSettings.compressMode], [PrinterSettings.cutPaperAfterPrinting]
 * and [PrinterSettings.mNoOfCopies].
 * Automatically sends an error message if printer is offline, e.g.: full paper cover/no paper or not connected at all.<br>
 *
 * @param printerAddress optional, the address of the printer. Can be a MAC address ("XX:XX:XX:XX:XX:XX" format) or a Bluetooth name.
 * @param activity optional, required if printerAddress is empty and
 *                 [com.renrivo.android.epsonprinter.PrinterManager.nfcEnabled] and [com.renrivo.android.epsonprinter.PrinterManager.nfcForPrinterAddressEnabled] are both true.
 * @param nfcScanDurationMs optional, determines the maximum amount of time (ms) reading of an NFC tag can take. If reading exceeds this duration - the command is cancelled.
 * @param useLastPrinterAddress if true and printerAddress is empty or equals "AUTO" - use last known printer address.
 * @param html An HTML string or a URL to an HTML [isUrl].
 * @param isUrl Whether [html] is actually a URL. Returns an error if the URL can not be loaded.
 * @param createBitmapTimeoutMs The maximum time (ms) for converting an HTML into a bitmap.
 * @param marginBottomPx The height of the lower margin between the end of the HTML content and image.
 * @param isCreateBitmapOnJSCall Whether to await till the HTML website completely loaded before rendering the bitmap @see [isUrl].
 *                Should only be used if code on the website determines when the HTML is fully loaded,
 *                e.g.: a JavaScript variable that is set to true whenever loading of an important part finished.
 *                If true - [createBitmapTimeoutMs] is ignored.
 * @param bitmapWidthPx The width (px) of the rendered bitmap.
 * @param printWidthPx the bitmap can be scaled to a specified [printWidthPx] before printing.
 * @param colorMode needed by the printer.
 * @param halftoneMethod the halftone method.
 * @param brightness the brightness.
 * @param compressMode is used to reduce the data amount before sending the image.
 * @param cutPaperMode the mode of cutting the paper at the end or after 'printing' the image (e.g.: only feed after printing).
 * @param checkPrinterStatusAfterPrint if true - check the printer status again after printing.<br>
 *                                     The printer status can contain some possible errors that might be caught during a full printing process but not in [GetStatusCommand].
 * @param checkPrinterStatusAfterPrintDelayMs amount of time to wait before checking the printer status, see [checkPrinterStatusAfterPrint].
 * @param connectTimeoutMs the maximum time (ms) connecting can take.<br>Value is restricted to 5000 - 30000:<br>
 *                         if value < 5000 -> 5000 is used; if value > 30000 -> 30000 is used.<br>
 * @param printTimeoutMs The maximum time (ms) printing can take.
 * @param disconnectAfterCommand if true - disconnect after performing the command.
 * @param maxSizeCommandQueue Max. size for internal command queue, ignored if command queue already has a size.
 * @param enqueueTimeoutMs Max. time (ms) for successfully enqueuing this command to internal command queue.
 * @param callback The [PrintHtmlCallback] which is called when the command finished.
 *
 *
 * @see PrinterManager.getPrinterMinimalPrintWidthPx
 * @see PrinterManager.getPrinterMaximumPrintWidthPx
 * @see PrinterManager.getDefaultPrintWidthPx
 * @see ntf.androidDialogs.dialogs.nfcDialog.NfcDialogActivity
 */
class PrintHtmlCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean = false,
    val html: String?,
    val isUrl: Boolean = false,
    val createBitmapTimeoutMs: Int = 10000,
    val marginBottomPx: Int = 100,
    val isCreateBitmapOnJSCall: Boolean = false,

    val bitmapWidthPx: Int,

    printWidthPx: Int = -1,
    colorMode: ColorMode = ColorMode.MONO,
    halftoneMethod: HalftoneMethod = HalftoneMethod.THRESHOLD,
    brightness: Double = 1.0,
    compressMode: CompressMode = CompressMode.AUTO,
    cutPaperMode: CutPaperMode = CutPaperMode.FEED_AND_CUT,
    checkPrinterStatusAfterPrint: Boolean = false,
    checkPrinterStatusAfterPrintDelayMs: Int = 500,
    connectTimeoutMs: Int = 10000,
    printTimeoutMs: Int = 15000,
    disconnectAfterCommand: Boolean = false,
    maxSizeCommandQueue: Int = 5,
    enqueueTimeoutMs: Int = 15000,
    callback: PrintHtmlCallback
) : PrintImageCommand(
    printerAddress = printerAddress,
    activity = activity,
    nfcScanDurationMs = nfcScanDurationMs,
    useLastPrinterAddress = useLastPrinterAddress,
    name = "PrintHtmlCommand",
    colorMode = colorMode,
    halftoneMethod = halftoneMethod,
    brightness = brightness,
    compressMode = compressMode,
    cutPaperMode = cutPaperMode,
    checkPrinterStatusAfterPrint = checkPrinterStatusAfterPrint,
    checkPrinterStatusAfterPrintDelayMs = checkPrinterStatusAfterPrintDelayMs,
    connectTimeoutMs = connectTimeoutMs,
    printWidthPx = printWidthPx,
    printTimeoutMs = printTimeoutMs,
    disconnectAfterCommand = disconnectAfterCommand,
    maxSizeCommandQueue = maxSizeCommandQueue,
    enqueueTimeoutMs = enqueueTimeoutMs,
    callback = callback
)
