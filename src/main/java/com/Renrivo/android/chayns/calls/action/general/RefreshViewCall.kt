package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Reloads the current view.
 */
class RefreshViewCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
