package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Requests the permissions needed to control a Zimo scooter.
 */
class ZimoScooterRequestPermissionCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute({ result: Any? -> injectJavascript(callback, result) })
    }
}
