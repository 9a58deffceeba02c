package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Turns pull-to-refresh of the current view on or off.
 */
class EnablePullToRefreshCall : BaseChaynsCall() {
    private var enabled: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(enabled)

    override fun call() {
        execute(enabled!!)
    }
}
