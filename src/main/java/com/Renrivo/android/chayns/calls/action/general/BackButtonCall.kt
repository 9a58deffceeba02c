package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows the back button; a click on it is reported to the callback instead of navigating back.
 */
class BackButtonCall : BaseChaynsCall() {
    private var enabled = false
    private var callback: String? = null

    override fun call() {
        // The handler wants a callback without arguments, so the lambda is written with `->`.
        execute(enabled, { -> injectJavascript(callback, null) })
    }
}
