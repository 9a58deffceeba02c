package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Navigates back as if the back button was pressed.
 */
class NavigateBackCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
