package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Logs the person out; the page learns it through its access token listener.
 */
class LogoutCall : BaseChaynsCall() {
    override fun call() = execute()
}
