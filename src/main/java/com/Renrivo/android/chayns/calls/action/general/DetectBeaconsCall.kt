package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts (or cancels) a background search for the given beacons. The handler stores the call
 * (as JSON) for the search service, which shows a notification while it runs.
 *
 * @property beaconIds Ids of the beacons to search
 * @property timeout Duration of the search in s; 0 or less searches without end
 * @property cancel Ends a running search
 * @property notificationTitle Title of the notification; the default one if not set
 * @property notificationText Text of the notification; the default one if not set
 */
class DetectBeaconsCall : BaseChaynsCall() {
    var beaconIds: List<String> = arrayListOf()
        private set

    var timeout = 0
        private set

    var cancel = false
        private set

    var notificationTitle: String? = null
        private set

    var notificationText: String? = null
        private set

    override fun call() {
        execute(this)
    }
}
