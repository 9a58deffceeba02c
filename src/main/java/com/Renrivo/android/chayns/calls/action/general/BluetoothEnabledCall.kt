/*
 * Passes the polling interval and the ongoing and status-change flags to execute, then forwards
 * each BluetoothEnabledCallResponse to the callback unchanged.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse

class BluetoothEnabledCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * If the caller does not set them, interval stays 0 and both flags stay false when they reach
     * execute.
     */
    private var interval: Int = 0
    private var ongoing: Boolean = false
    private var getStatusChange: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        execute(interval, ongoing, getStatusChange) { value: BluetoothEnabledCallResponse ->
            injectJavascript(callback, value)
        }
    }
}
