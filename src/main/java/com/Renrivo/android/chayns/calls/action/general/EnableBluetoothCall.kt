/*
 * Runs execute with a Boolean handler and passes the flag to the JavaScript callback, wrapped as
 * an object with a single enabled field.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class EnableBluetoothCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() =
            execute({ enabled: Boolean ->
                injectJavascript(callback, EnableBluetoothCallResponse(enabled))
            })

    private data class EnableBluetoothCallResponse(val enabled: Boolean)
}
