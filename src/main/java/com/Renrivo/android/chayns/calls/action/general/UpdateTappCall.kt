package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Reloads the tapp with the given id.
 */
class UpdateTappCall : BaseChaynsCall() {
    private var tappId: Int? = null

    override fun filterRequiredParameters() = arrayOf(tappId)

    override fun call() {
        execute(tappId!!)
    }
}
