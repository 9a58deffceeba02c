package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Registers the callback that receives attachments shared to the app.
 */
class ShareAttachmentsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute { attachments: String ->
            injectJavascript(callback, attachments)
        }
    }
}
