package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * The page reports whether the person allowed the automatic login at the current site.
 */
class NotifyAutoLoginResult : BaseChaynsCall() {
    private var enabled: Boolean? = null

    override fun call() = execute(enabled ?: false)
}
