/*
 * Fetches beacon history through execute with subNumber, fixed here at -1, and injects the result
 * into the JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class GetBeaconHistoryCall : BaseChaynsCall() {
    private lateinit var callback: String
    private val subNumber = -1
    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() =
        execute(subNumber, { result: Any? -> injectJavascript(callback, result) })
}
