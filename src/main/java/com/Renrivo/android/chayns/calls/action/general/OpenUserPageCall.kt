package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Opens the user's own page.
 */
class OpenUserPageCall : BaseChaynsCall() {
    private var params: ArrayList<String>? = null

    override fun call() {
        execute(params)
    }
}
