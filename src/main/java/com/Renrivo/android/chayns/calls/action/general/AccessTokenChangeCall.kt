/*
 * Hands the enabled flag to execute and injects each access token passed to the lambda into the
 * JavaScript callback; enabled stays false unless set.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class AccessTokenChangeCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var enabled: Boolean = false

    override fun filterRequiredParameters(): Array<out Any?> {
        return arrayOf(callback)
    }

    override fun call() {

        execute(enabled) { accessToken ->

            injectJavascript(callback , accessToken)

        }
    }
}
