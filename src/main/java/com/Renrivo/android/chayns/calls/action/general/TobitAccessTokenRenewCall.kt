package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Renews the access token of the logged in user.
 */
class TobitAccessTokenRenewCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
