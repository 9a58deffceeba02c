package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Turns the NFC reader on or off; a read person id is returned to the callback.
 */
class SetPersonDataCallbackCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var enabled = true

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(enabled) { personId: String ->
            injectJavascript(callback, SetPersonDataCallbackCallResponse(personId))
        }
    }

    private data class SetPersonDataCallbackCallResponse(
        val personId: String?
    )
}
