package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens the app info (system settings of this app).
 */
class ShowAppInfoCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
