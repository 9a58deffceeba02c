/*
 * Passes the required dialog result, of any type, and the keepOpened flag, which is false unless
 * the page sets it, to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CloseDialogWebviewCall : BaseChaynsCall() {
    private lateinit var dialogResult: Any
    private var keepOpened = false

    override fun filterRequiredParameters() = arrayOf(dialogResult)

    override fun call() {
        execute(
            dialogResult,
            keepOpened
        )
    }
}
