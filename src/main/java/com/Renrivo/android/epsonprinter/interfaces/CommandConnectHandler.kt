package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.models.EpsonException

/**
 * Connection hook; it may signal failure by throwing EpsonException.
 */
interface CommandConnectHandler {
	@Throws(EpsonException::class)
	fun onConnected()
}
