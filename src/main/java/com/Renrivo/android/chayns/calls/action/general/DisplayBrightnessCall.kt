package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the brightness of the display while the app is shown.
 *
 * @property brightness Brightness in percent
 */
class DisplayBrightnessCall : BaseChaynsCall() {
    private var brightness: Int? = null

    override fun filterRequiredParameters() = arrayOf(brightness)

    override fun call() {
        execute(brightness!!)
    }
}
