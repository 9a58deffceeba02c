/*
 * Receives a print result from the native layer; the code, status and job id may each be null.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.enums.PrintCallbackCode
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus

interface NativePrintBitmapCallback {

	fun onPrintResultReceived(code: PrintCallbackCode?, status: EpsonPrinterStatus?, printJobId: String?)

}
