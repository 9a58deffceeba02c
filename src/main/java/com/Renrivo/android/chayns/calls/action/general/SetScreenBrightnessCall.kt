/*
 * Passes a brightness value to execute; call throws a NullPointerException if brightness is still
 * null.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetScreenBrightnessCall : BaseChaynsCall() {
    private var brightness: Int? = null

    override fun filterRequiredParameters() = arrayOf(brightness)

    override fun call() {
        execute(brightness!!)
    }
}
