/*
 * Starts execute with fixed settings, then wraps each string it reports in a response object and
 * injects it into the named JavaScript callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetRFIDNFCCallbackCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * Both are vals, so every call passes an empty card-type array and enabled = true.
     */
    private val cardTypes = IntArray(0)
    private val enabled = true

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(enabled, cardTypes) { nfcRfid: String ->
            injectJavascript(callback, SetRFIDNFCCallbackCallResponse(nfcRfid))
        }
    }

    private data class SetRFIDNFCCallbackCallResponse(
        val nfcRFID: String?
    )
}
