package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Turns off the offline view that is shown when the page cannot be loaded.
 */
class DisableOfflineViewCall : BaseChaynsCall() {
    private var disabled = true

    override fun call() {
        execute(disabled)
    }
}
