package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.models.EpsonPrinterStatus

interface PrintImageCallback: PrinterCommandCallback {
	/**
	 * Status read after printing, not necessarily success; onPrintDoneSuccessfully reports success
	 * separately.
	 */
	fun onPrinterStateReceivedAfterPrinting(progressState: CommandProgressState?, status: EpsonPrinterStatus?)
	// this is the success callback, the printjob has finished successfully
	fun onPrintDoneSuccessfully(progressState: CommandProgressState?, status: EpsonPrinterStatus?)
}
