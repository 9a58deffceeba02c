package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the global information (app, device, site and user) to the callback.
 */
class GlobalDataCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        // Copies the lateinit property first, so a missing callback fails before execute runs.
        val callback = callback
        injectJavascript(callback, execute())
    }
}
