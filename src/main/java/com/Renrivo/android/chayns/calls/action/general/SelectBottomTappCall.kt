package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Selects a tapp of the bottom bar.
 */
class SelectBottomTappCall : BaseChaynsCall() {
    private var tappId: Int? = null

    override fun filterRequiredParameters() = arrayOf(tappId)

    override fun call() {
        execute(tappId!!)
    }
}
