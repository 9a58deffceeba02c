/*
 * Calls execute with the enable flag and sends its return value to the JavaScript callback,
 * wrapped in an object with an enabled field.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class AirdentifyAdvertisedCall : BaseChaynsCall() {

    private var enable: Boolean? = null
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<out Any?> {
        return arrayOf(callback)
    }

    override fun call() {

        // A null or non-Boolean result becomes false.
        val response = execute(enable) as? Boolean ?: false
        injectJavascript(callback, AirdentifyAdvertisedCallResponse(enabled = response))
    }

    private data class AirdentifyAdvertisedCallResponse(val enabled : Boolean)
}
