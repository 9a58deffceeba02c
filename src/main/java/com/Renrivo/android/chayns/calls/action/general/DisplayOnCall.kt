package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Keeps the display on while the view is shown.
 */
class DisplayOnCall : BaseChaynsCall() {
    private var keepScreenOn: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(keepScreenOn)

    override fun call() {
        execute(keepScreenOn!!)
    }
}
