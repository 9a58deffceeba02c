package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the push notifications of the location.
 *
 * @property ongoing Also returns notifications that arrive later
 */
class GetPushNotificationsCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var ongoing = false

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(ongoing) { notifications: Any? ->
            injectJavascript(callback, GetPushNotificationsCallResponse(notifications))
        }
    }

    private data class GetPushNotificationsCallResponse(val items: Any?)
}
