package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.AssembleRedBearBeaconCall.AssembleRedBearBeaconResult.BeaconException

/**
 * The beacon administration's answer when a beacon was created: the major and minor id it assigned
 * to the beacon.
 */
class RedBearBeaconCreateResponse {
    var majorId: Int = 0
        private set
    var minorId: Int = 0
        private set

    override fun toString(): String = "RedBearBeaconCreateResponse(majorId=$majorId, minorId=$minorId)"

    interface Callback {
        fun onResponseReceived(response: RedBearBeaconCreateResponse)
        fun onError(exception: BeaconException)
    }
}
