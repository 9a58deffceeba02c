package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Hides the open dialog or shows it again.
 */
class SetDialogHiddenCall : BaseChaynsCall() {
    private var hidden: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(hidden)

    override fun call() {
        execute(hidden!!)
    }
}
