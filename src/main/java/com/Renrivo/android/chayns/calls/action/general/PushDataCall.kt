package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.PushTokenInformation

/**
 * This call returns the push token information
 *
 * @param callback called with the push token information
 */
class PushDataCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any> {
        // callback is the only parameter, and it is required.
        return arrayOf(callback)
    }

    override fun call() {
        // The information may be null and is forwarded unchanged.
        execute { information: PushTokenInformation? ->
            injectJavascript(
                callback,
                information
            )
        }
    }
}
