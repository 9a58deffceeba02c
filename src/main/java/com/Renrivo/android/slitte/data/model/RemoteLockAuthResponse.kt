package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult.BleLockException

/**
 * The remote lock backend's answer to an open request: which lock type it is and the keys to use
 * on it. Cached per lock and user until the booking ends.
 */
class RemoteLockAuthResponse {
    var deviceType: Int = 0
        private set
    var unlockKey: String? = null
        private set
    var newUnlockKey: String? = null
        private set
    var authKey: String? = null
        private set
    var bookingEndTimestamp: Long? = null
        private set

    override fun toString(): String =
        "RemoteLockAuthResponse(deviceType=$deviceType, bookingEndTimestamp=$bookingEndTimestamp)"

    interface Callback {
        fun onResponseReceived(isMultiDeviceSearch: Boolean, remoteLockAuthResponse: RemoteLockAuthResponse?)
        fun onError(e: BleLockException?)
    }
}
