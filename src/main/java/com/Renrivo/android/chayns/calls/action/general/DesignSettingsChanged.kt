/*
 * Forwards each value from execute's callback, unchanged, to the page's callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class DesignSettingsChanged : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(
        callback
    )

    override fun call() {
        execute { injectJavascript(callback, it) }
    }

    /**
     * Data class carrying one mutable colorMode integer.
     */
    data class DesignSettingsResponse (
        var colorMode: Int
    )
}
