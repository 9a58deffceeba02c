package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Stores the david server last used; the callback gets the outcome as a message.
 */
class SetLastUsedDavidServerCall : BaseChaynsCall() {
    private lateinit var davidSiteId: String
    private var callback: String? = null

    override fun filterRequiredParameters() = arrayOf(davidSiteId)

    override fun call() {
        execute(davidSiteId) { message: String ->
            injectJavascript(callback, message)
        }
    }
}
