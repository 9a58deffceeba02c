/*
 * Passes an optional search field hint to execute and injects each result from it into the
 * JavaScript callback, which is the only parameter that filterRequiredParameters demands.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the data fetched from detected QR Codes
 */
class QRDetectedCall : BaseChaynsCall() {
    private lateinit var callback: String
    var searchFieldHint: String? = null

    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback)
    }

    override fun call() {
        execute({ data: Any? -> injectJavascript(callback, data) }, searchFieldHint)
    }


    data class QRDetectCallResponse(val qrCode: String)
}
