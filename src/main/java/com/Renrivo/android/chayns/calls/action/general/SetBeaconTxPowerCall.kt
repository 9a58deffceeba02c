/*
 * Sets a beacon's transmit power. Progress is reported to the callback as SetBeaconTxPowerResult
 * objects.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetBeaconTxPowerCall : BaseChaynsCall() {
    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    private var mac: String? = null
    /**
     * The ints default to 0 when they are not supplied.
     */
    private var majorId = 0
    private var minorId = 0
    private var scanDuration = 0
    private var newTxPower = 0
    private lateinit var callback: String

    override fun call() {
        execute({ result: Any? -> injectJavascript(callback, result) }, mac, majorId, minorId, scanDuration, newTxPower)
    }

    class SetBeaconTxPowerResult(
        progressType: ProgressType? = null,
        var exception: SetBeaconTxPowerException? = null
    ) {
        /**
         * Holds the enum's value rather than its ordinal. For example, CONNECTED gives 5,
         * COMMAND_FINISHED gives 100, and no progress type gives null.
         */
        val progressType: Int? = progressType?.value
    }

    class SetBeaconTxPowerException(val type: Int, val message: String)
    enum class ProgressType(val value: Int) {
        ERROR(0), CHECK_AUTH(1), SEARCHING(2), FOUND(3), CONNECTING(4), CONNECTED(5), COMMAND_FINISHED(100)
    }
}
