package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts the login of the location in the browser.
 */
class ChaynsLocationBrowserLoginCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
