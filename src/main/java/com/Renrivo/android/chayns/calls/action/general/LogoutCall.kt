package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Logs the user out.
 */
class LogoutCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
