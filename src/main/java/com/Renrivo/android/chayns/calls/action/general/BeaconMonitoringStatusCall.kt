/*
 * Runs the base execute with no arguments. When it returns a Pair, the error's ordinal and the
 * description are sent to the JavaScript callback; any other result sends nothing.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BeaconMonitoringStatusCall : BaseChaynsCall() {

    private lateinit var callback: String

    /**
     * Status numbers are these ordinals, so monitoringRunning is 0 and monitoringNotStarted is 5.
     * Reordering the entries changes what JavaScript receives.
     */
    enum class BeaconMonitoringError {
        monitoringRunning,
        noLocationBeacons,
        beaconsNotSupported,
        authorizationDenied,
        locationManager,
        monitoringNotStarted
    }

    private data class BeaconMonitoringStatusCallResponse(val status: Int, val statusDescription: String)

    /**
     * The Pair's first item must be a BeaconMonitoringError and its second a String, or the casts
     * throw ClassCastException.
     */
    override fun call() {
        (execute() as? Pair<*, *>)?.let { (error, statusDescription) ->
            injectJavascript(callback, BeaconMonitoringStatusCallResponse((error as BeaconMonitoringError).ordinal, statusDescription as String))
        }
    }

    override fun filterRequiredParameters(): Array<Any> = arrayOf(callback)
}
