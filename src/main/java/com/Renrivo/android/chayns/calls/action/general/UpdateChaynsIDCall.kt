package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Updates one area of the chayns ID.
 */
class UpdateChaynsIDCall : BaseChaynsCall() {
    private var id: Int? = null

    override fun filterRequiredParameters() = arrayOf(id)

    override fun call() {
        execute(id!!)
    }
}
