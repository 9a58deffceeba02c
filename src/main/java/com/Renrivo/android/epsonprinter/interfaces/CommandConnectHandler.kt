/*
 * Hook run once a connection is made; it may throw EpsonException.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.models.EpsonException

fun interface CommandConnectHandler {
	@Throws(EpsonException::class)
	fun onConnected()
}
