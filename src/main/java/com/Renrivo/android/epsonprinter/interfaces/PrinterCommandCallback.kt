/*
 * Command listener that also receives the printer address a command resolved.
 */
package com.renrivo.android.epsonprinter.interfaces

interface PrinterCommandCallback : EpsonCommandCallback {
	fun onPrinterAddressReceived(printerAddress: String)
}
