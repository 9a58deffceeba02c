package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Stores an iWeech booking, so the bike can be used without loading it again.
 */
class StoreIWeechBookingCall : BaseChaynsCall() {
    private lateinit var booking: IWeechBooking

    override fun filterRequiredParameters() = arrayOf(booking)

    override fun call() {
        execute(booking)
    }

    /**
     * Same shape as the booking of IWeechSendActionCall.
     */
    class IWeechBooking {
        var beginTimestampMs: Long = 0
            private set
        var endTimestampMs: Long = 0
            private set
        var id: Long = 0
            private set
        var bikeName: String? = null
            private set
        var bleAuthKey: String? = null
            private set
    }
}
