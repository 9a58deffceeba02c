/*
 * Casts the result of execute to Boolean and wraps it in a response object that goes to
 * injectJavascript under callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class IsPTREnabledCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        val callback = callback
        // A null or non-Boolean result makes this cast throw, so injectJavascript is not reached.
        val response = execute() as Boolean
        injectJavascript(callback, IsPTREnabledCallResponse(response))
    }

    private inner class IsPTREnabledCallResponse(private val enabled: Boolean)
}
