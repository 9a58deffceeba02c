package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Gives the OTA SDK the server time, against which bookings are checked.
 *
 * @property timestampMs Server time in ms
 */
class OtaSetServerTimeStampCall : BaseChaynsCall() {
    private var timestampMs: Long? = null

    override fun filterRequiredParameters() = arrayOf(timestampMs)

    override fun call() {
        execute(timestampMs!!)
    }
}
