/*
 * Opens settings via execute and injects each result the lambda receives into the JavaScript
 * function named by callback, which must be set.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OpenSettingsCall : BaseChaynsCall() {

    private lateinit var callback: String


    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf<Any?>(callback)
    }

    override fun call() {
        execute({ result: Any? ->
            injectJavascript(callback, result)
        })
    }
}
