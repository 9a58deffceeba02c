/*
 * Hook given the printer address once known; may throw SDK or Epson exceptions.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.epson.epos2.Epos2Exception
import com.renrivo.android.epsonprinter.models.EpsonException

fun interface PrinterAddressCallback {
	@Throws(Epos2Exception::class, EpsonException::class)
	fun onPrinterAddressReceived(printerAddress: String)
}
