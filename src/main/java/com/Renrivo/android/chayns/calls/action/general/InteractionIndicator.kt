/*
 * Passes the indicator settings to execute and forwards each response to injectJavascript under
 * callback; only callback and enabled are listed as required.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class InteractionIndicator : BaseChaynsCall() {
    private lateinit var callback: String
    private var enabled: Boolean = false
    private var duration: Int = 0
    private var delay: Int = 0
    private val resetOnInteraction: Boolean = true
    private var foregroundColor: String? = null
    private var backgroundColor: String? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, enabled)
    }

    override fun call() {
        // Argument order matters here: duration and delay are both Int, so swapping them would
        // still compile.
        execute(enabled, duration, delay, resetOnInteraction, foregroundColor, backgroundColor) { response ->
            injectJavascript(callback, response)
        }
    }
}
