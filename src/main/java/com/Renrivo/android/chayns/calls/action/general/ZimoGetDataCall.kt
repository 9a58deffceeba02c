package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Reads the data (battery, state) of a Zimo scooter.
 *
 * @property scooterId Id of the scooter
 */
class ZimoGetDataCall : BaseChaynsCall() {
    private lateinit var callback: String
    private lateinit var scooterId: String

    override fun filterRequiredParameters() = arrayOf(callback, scooterId)

    override fun call() {
        execute(scooterId) { data: Any? ->
            injectJavascript(callback, data)
        }
    }
}
