/*
 * Asks through the inherited execute, with a fixed environment value, whether Google Pay can be
 * used, then passes the result to the JavaScript function named by callback.
 */
package com.Renrivo.android.chayns.calls.action.payment

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

internal class GooglePayAvailableCall : BaseChaynsCall() {

    private val environment = 1
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call(){
        execute(environment, { result: Any ->
            (injectJavascript(callback, result))
        })
    }

    data class GooglePayAvailableResponse(val available: Boolean)

}
