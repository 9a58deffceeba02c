package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows the user's PBA QR code; closing it is reported to the callback.
 */
class OpenPBAQRCodeCall : BaseChaynsCall() {
    private var callback: String? = null

    override fun call() {
        execute({ result: Any? ->
            injectJavascript(callback, result)
        })
    }
}
