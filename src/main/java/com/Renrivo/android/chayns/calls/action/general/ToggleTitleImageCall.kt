package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows or hides the title image.
 */
class ToggleTitleImageCall : BaseChaynsCall() {
    private var show: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(show)

    override fun call() {
        execute(show!!)
    }
}
