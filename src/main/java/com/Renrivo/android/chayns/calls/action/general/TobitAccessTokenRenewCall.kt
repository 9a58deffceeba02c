package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Asks for a fresh token; the page learns it through its access token listener.
 */
class TobitAccessTokenRenewCall : BaseChaynsCall() {
    override fun call() = execute()
}
