/*
 * Base listener for every command: it receives progress changes of the command and errors reported
 * as EpsonException.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.command.CommandProgressState
import com.renrivo.android.epsonprinter.models.EpsonException

// TODO: rename to EpsonCommandOnErrorCallback.kt
interface EpsonCommandCallback {
	fun onCommandProgressChanged(progressState: CommandProgressState)
	fun onError(e: EpsonException)
}
