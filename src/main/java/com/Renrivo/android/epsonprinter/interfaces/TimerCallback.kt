package com.renrivo.android.epsonprinter.interfaces

/**
 * Called when a timer expires.
 */
interface TimerCallback {
	fun onTimeout()
}
