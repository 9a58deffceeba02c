package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the number on the app icon; 0 removes it.
 */
class SetAppIconBadgeCall : BaseChaynsCall() {
    private var number: Int? = null

    override fun filterRequiredParameters() = arrayOf(number)

    override fun call() {
        execute(number!!)
    }
}
