package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Logs the person in again on the site view of a location.
 */
class ChaynsLocationBrowserLoginCall : BaseChaynsCall() {
    override fun call() = execute()
}
