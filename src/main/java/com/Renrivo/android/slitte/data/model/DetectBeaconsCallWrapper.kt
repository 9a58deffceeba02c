/*
 * Stores a beacon detection call with the millisecond time it was saved, and derives how much of
 * its search timeout is left.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall

class DetectBeaconsCallWrapper(
    val detectBeaconCall: DetectBeaconsCall?,
    val saveTimestamp: Long
) {

    /**
     * In milliseconds: 0 when there is no call or time is up, and -1 when the call's timeout is
     * zero or negative.
     */
    val remainingSearchTime: Int
        get() {
            if (detectBeaconCall == null) {
                return 0
            }
            if (detectBeaconCall.timeout <= 0) {
                return -1
            }
            val timePassed = System.currentTimeMillis() - saveTimestamp
            // The timeout is taken as seconds. For example, a timeout of 10 with 4000 ms passed
            // gives 6000.
            val remainingTime = detectBeaconCall.timeout * 1000 - timePassed
            return if (remainingTime > 0) {
                remainingTime.toInt()
            } else {
                0
            }
        }
}
