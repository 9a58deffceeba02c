package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sends data between a tapp and the dialog it opened; data sent back goes to the callback.
 *
 * @property data Data for the other side
 */
class TappCommunicationCall : BaseChaynsCall() {
    private var data: Any? = null
    private var callback: String? = null

    override fun call() {
        execute(data) { answer: Any? ->
            injectJavascript(callback, answer)
        }
    }
}
