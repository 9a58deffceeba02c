package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns which slots of the Barforce display storage are used.
 */
class BarforceGetDisplayStorageInfo : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute({ info: Any? -> injectJavascript(callback, info) })
    }
}
