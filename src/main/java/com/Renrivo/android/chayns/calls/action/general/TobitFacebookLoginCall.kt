package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Connects the Facebook account silently (inside the login screen only).
 */
class TobitFacebookLoginCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
