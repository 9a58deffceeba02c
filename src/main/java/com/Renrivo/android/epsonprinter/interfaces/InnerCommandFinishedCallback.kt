package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.models.EpsonException

/**
 * Completion signal handed to each queued command body.
 */
fun interface InnerCommandFinishedCallback {
	// if exception is not null -> something went wrong
	fun onFinished(e: EpsonException?)
}
