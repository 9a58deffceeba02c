/*
 * Switches admin mode, optionally reporting the mode back.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetAdminSwitchCall : BaseChaynsCall() {
    private var callback: String? = null

    override fun call() {
        // Without a callback, null is passed so that no result handler exists.
        if (callback != null) {
            execute({ mode: Int ->
                injectJavascript(
                    callback,
                    SetAdminSwitchResponse(mode)
                )
            })
        } else {
            execute(null)
        }
    }

    data class SetAdminSwitchResponse(private val mode: Int)
}
