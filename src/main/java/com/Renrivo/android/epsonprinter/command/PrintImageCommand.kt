/*
 * Holds the settings for printing an image: color mode, halftone, brightness, compression, paper
 * cut, print width and an optional printer status check after printing. Queue, connection and
 * callback settings go unchanged to PrinterCommand, while the print timeout and the status-check
 * delay are clamped here.
 */
package com.renrivo.android.epsonprinter.command

import android.app.Activity

import com.renrivo.android.epsonprinter.enums.ColorMode
import com.renrivo.android.epsonprinter.enums.CompressMode
import com.renrivo.android.epsonprinter.enums.CutPaperMode
import com.renrivo.android.epsonprinter.enums.HalftoneMethod
import com.renrivo.android.epsonprinter.interfaces.PrintImageCallback

abstract class PrintImageCommand(
    printerAddress: String?,
    activity: Activity?,
    nfcScanDurationMs: Int?,
    useLastPrinterAddress: Boolean,
    name: String,

    val colorMode: ColorMode,
    val halftoneMethod: HalftoneMethod,
    val brightness: Double,
    val compressMode: CompressMode,
    val cutPaperMode: CutPaperMode,
    val checkPrinterStatusAfterPrint: Boolean,
    checkPrinterStatusAfterPrintDelayMs: Int,
    connectTimeoutMs: Int,
    val printWidthPx: Int,
    printTimeoutMs: Int,
    disconnectAfterCommand: Boolean,
    maxSizeCommandQueue: Int,
    enqueueTimeoutMs: Int,
    callback: PrintImageCallback
) : PrinterCommand(
    name,
    printerAddress,
    activity,
    nfcScanDurationMs,
    useLastPrinterAddress,
    maxSizeCommandQueue,
    enqueueTimeoutMs,
    connectTimeoutMs,
    disconnectAfterCommand,
    callback
) {

    /**
     * Shadows the constructor parameter with a value clamped to 5000..30000 ms, so 2000 becomes
     * 5000 and 60000 becomes 30000.
     */
    val printTimeoutMs = printTimeoutMs.coerceIn(5000, 30000)
    /**
     * Clamped to 0..10000 ms, so a negative delay becomes 0.
     */
    val checkPrinterStatusAfterPrintDelayMs = checkPrinterStatusAfterPrintDelayMs.coerceIn(0, 10000)
}
