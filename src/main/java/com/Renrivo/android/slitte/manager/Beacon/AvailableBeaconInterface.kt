package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.AvailableBeacon

/**
 * Answer of BeaconAdministrationApi.getAvailableBeacons; beacons is null for an empty body.
 */
interface AvailableBeaconInterface {
    fun onResponseReceived(beacons: Array<AvailableBeacon>?)

    fun onError(e: Exception)
}
