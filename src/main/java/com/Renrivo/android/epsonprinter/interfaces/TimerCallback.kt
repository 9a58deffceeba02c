/*
 * Single-method hook invoked when a timer expires.
 */
package com.renrivo.android.epsonprinter.interfaces

fun interface TimerCallback {
	fun onTimeout()
}
