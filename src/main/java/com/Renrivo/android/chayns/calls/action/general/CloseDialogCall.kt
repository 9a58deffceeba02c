package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Closes the open dialog.
 */
class CloseDialogCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
