/*
 * Runs the base execute once and sends its result, wrapped as items, to the named JavaScript
 * callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel

class GetLastPushNotificationsCall : BaseChaynsCall() {

    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // A null result passes the cast, and the response then carries null items.
        val items = execute() as ArrayList<JsonPushEventModel>?
        injectJavascript(callback, GetLastPushNotificationsCallResponse(items))
    }

    private data class GetLastPushNotificationsCallResponse(val items: java.util.ArrayList<JsonPushEventModel>?)
}
