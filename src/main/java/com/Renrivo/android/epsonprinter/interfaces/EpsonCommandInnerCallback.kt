/*
 * Body of a queued command; the discovery managers call the finished callback with null once done.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.epson.epos2.Epos2Exception
import com.renrivo.android.epsonprinter.models.EpsonException

fun interface EpsonCommandInnerCallback {
	@Throws(Epos2Exception::class, EpsonException::class)
	fun onExecuteCommand(finishedCallback: InnerCommandFinishedCallback)
}
