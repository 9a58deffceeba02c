package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the tapps of the location.
 */
class GetTappsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute({ tapps: Any? -> injectJavascript(callback, tapps) })
    }
}
