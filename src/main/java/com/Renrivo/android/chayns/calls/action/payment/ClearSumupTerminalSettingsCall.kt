package com.Renrivo.android.chayns.calls.action.payment

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Clears the stored settings of the SumUp card terminal, so the next payment pairs it again.
 */
internal class ClearSumupTerminalSettingsCall : BaseChaynsCall() {

    private var callback: String? = null

    override fun call() {
        execute({ result: Any? ->
            injectJavascript(callback, result)
        })
    }
}
