package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Registers the callback that receives the actions other tapps send to this tapp.
 */
class SetTappActionCallbackCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute { action: Map<String, Any?> ->
            injectJavascript(callback, action)
        }
    }
}
