/*
 * Passes a booking, a bike status array and an update flag to execute, and hands each response the
 * lambda receives to injectJavascript under callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class IWeechDataCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var booking: IWeechBooking
    private val bikeStatus: Array<String> = arrayOf()
    private var getStateUpdates: Boolean = false

    /**
     * Its setters are private, so code outside this class can read the booking fields but cannot
     * assign them.
     */
    inner class IWeechBooking {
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

    class IWeechDataResult(
            private val connectionState: Int,
            private val data: Any,
            private val bikeException: Any
    )

    /**
     * Only callback and booking are listed here; bikeStatus and getStateUpdates are not.
     */
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, booking)
    }

    override fun call() {
        execute(booking, bikeStatus, getStateUpdates) {
            response -> injectJavascript(callback, response)
        }
    }
}
