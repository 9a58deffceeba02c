/*
 * Receives each newly found device during a discovery, then the reason it ended and the devices
 * gathered.
 */
package com.renrivo.android.epsonprinter.interfaces

import com.renrivo.android.epsonprinter.enums.DiscoverFinishedReason
import com.renrivo.android.epsonprinter.models.EpsonDevice

interface DiscoveryCallback : EpsonCommandCallback {
	fun onDiscoveryFinished(reason: DiscoverFinishedReason, devices: ArrayList<EpsonDevice>)
	fun onDeviceFound(device: EpsonDevice)
}
