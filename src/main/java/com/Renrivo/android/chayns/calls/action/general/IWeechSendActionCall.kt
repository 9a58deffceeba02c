/*
 * Sends a booking and a set of bike actions to execute and forwards each response the lambda
 * receives to injectJavascript under callback. The nested classes only hold values: their setters
 * are private, so code outside each class reads them but cannot assign them. IWeechActions groups
 * the requested actions, and its initSdk field carries an IWeechSdkSettings with connection and
 * timing options.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class IWeechSendActionCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var booking: IWeechBooking
    private lateinit var bikeActions: IWeechActions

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

    /**
     * Every field is nullable, so any single action may be absent from a request.
     */
    inner class IWeechActions {
        var lock: Boolean? = null
            private set
        var light: Int? = null
            private set
        var initSdk: IWeechSdkSettings? = null
            private set
        var disconnect: Boolean? = null
            private set
    }

    /**
     * All eleven fields are nullable, so a settings object can carry any subset of them.
     */
    inner class IWeechSdkSettings {
        var matchMode: Int? = null
            private set
        var scanMode: Int? = null
            private set
        var validateBookingUrl: String? = null
            private set
        var actionPauseMs: Int? = null
            private set
        var connectTimeoutMs: Int? = null
            private set
        var authenticationTimeoutMs: Int? = null
            private set
        var actionTimeoutMs: Int? = null
            private set
        var scanTimeoutMs: Int? = null
            private set
        var maxCommandQueueSize: Int? = null
            private set
        var forceAuthentication: Boolean? = null
            private set
        var fallbackCommandExecutionTimeout: Int? = null
            private set
    }

    class IWeechActionResult(
            private val connectionState: Int,
            private val data: Any,
            private val bikeException: Any
    )

    /**
     * Reading any of these lateinit fields before it is set throws
     * UninitializedPropertyAccessException.
     */
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, booking, bikeActions)
    }

    override fun call() {
        execute(booking, bikeActions) { response ->
            injectJavascript(callback, response)
        }
    }
}
