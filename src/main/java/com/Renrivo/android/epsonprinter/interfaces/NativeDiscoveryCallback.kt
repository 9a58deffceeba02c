/*
 * Receives each device the native discovery reports, one call each.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.models.EpsonDevice

fun interface NativeDiscoveryCallback {

	fun onDeviceFound(epsonDevice: EpsonDevice)
}
