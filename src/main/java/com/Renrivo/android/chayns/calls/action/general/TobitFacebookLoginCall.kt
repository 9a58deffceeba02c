package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Connects the Facebook login without asking, inside the login dialog.
 */
class TobitFacebookLoginCall : BaseChaynsCall() {
    override fun call() = execute()
}
