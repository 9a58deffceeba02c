/*
 * Forwards the beacon options to execute, with the lambda first, and injects each value that
 * reaches the lambda into the JavaScript callback. Every field of AssembleRedBearBeaconResult is
 * nullable and defaults to null, so a result may carry only the fields that apply. ProgressType
 * gives names to numeric progress steps.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class AssembleRedBearBeaconCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var setMajorMinorId: Boolean = false
    private var mac: String? = null
    private var serialNumber: String? = null
    private var startSingleSearch: Boolean = false
    private var callingCode: String? = null

    override fun filterRequiredParameters(): Array<out Any?> {
        return arrayOf(callback)
    }

    override fun call() {

        execute({
            injectJavascript(callback, it)
        }, setMajorMinorId, mac, serialNumber, startSingleSearch, callingCode)
    }

    data class AssembleRedBearBeaconResult(
            var majorId:Int? = null,
            var minorId: Int? = null,
            var mac: String? = null,
            var name: String? = null,
            var serialNumber: String? = null,
            var bleConnected: Boolean? = null,
            var progressType: Int? = null,
            var beaconException: BeaconException? = null
    ) {

        class BeaconException internal constructor(val type: Int, val message: String)

        /**
         * Each step has an explicit value that matches its ordinal up to UUID_ID_SET (8), but
         * COMMAND_EXECUTED is 100 while its ordinal is 9, so convert through value.
         */
        enum class ProgressType private constructor(val value: Int) {
            ERROR(0),

            SEARCHING(1),

            FOUND(2),

            CONNECTING(3),

            CONNECTED(4),

            CREATED_ON_DB(5),

            MAJOR_ID_SET(6),

            MINOR_ID_SET(7),

            UUID_ID_SET(8),

            COMMAND_EXECUTED(100)
        }
    }
}
