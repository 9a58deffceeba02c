package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Registers the callback called when the user pulls to refresh.
 */
class RefreshRequestedCall : BaseChaynsCall() {
    private var callback: String? = null

    override fun call() {
        // Without a callback, execute gets null and the registration is removed.
        if (callback != null) {
            execute({ -> injectJavascript(callback, null) })
        } else {
            execute(null)
        }
    }
}
