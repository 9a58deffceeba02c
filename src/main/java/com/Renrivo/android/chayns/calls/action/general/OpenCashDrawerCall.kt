/*
 * Triggers the cash-drawer action by handing this call to execute, then forwards each result the
 * lambda receives to the JavaScript function named in callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OpenCashDrawerCall : BaseChaynsCall() {

    /**
     * Being lateinit, reading it before it is assigned throws, and filterRequiredParameters
     * already reads it.
     */
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf<Any?>(callback)
    }

    override fun call() {
        execute(this, { result: Any? ->
            injectJavascript(callback, result)
        })
    }

    internal class OpenCashDrawerResult(
        private val progressStatus: Int,
        private val errorCode: Int?,
        private val errorMsg: String?
    )
}
