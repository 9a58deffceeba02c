/*
 * Forwards the required uri and a useNativeQueue flag, false unless set, to execute; only uri is
 * returned as a required parameter.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyModifyQueueCall : BaseChaynsCall() {

    private lateinit var uri: String
    private var useNativeQueue = false

    override fun call() {
        execute(uri, useNativeQueue)
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(uri)
    }
}
