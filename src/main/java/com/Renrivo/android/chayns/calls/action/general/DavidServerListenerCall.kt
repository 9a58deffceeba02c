/*
 * Forwards each value delivered to execute's callback, unchanged, to the page's required callback
 * name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class DavidServerListenerCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(
        callback
    )

    override fun call() {
        execute { injectJavascript(callback, it) }
    }
}
