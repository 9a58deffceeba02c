package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Tells the app whether the page's automatic login is enabled.
 */
class NotifyAutoLoginResult : BaseChaynsCall() {
    private var enabled: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(enabled)

    override fun call() {
        execute(enabled!!)
    }
}
