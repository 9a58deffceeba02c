/*
 * Command listener that also receives the printer's status once read.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus

interface GetStatusCallback : PrinterCommandCallback {
	fun onStatusReceived(printerStatus: EpsonPrinterStatus)
}
