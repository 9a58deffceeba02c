/*
 * Forwards the required uri unchanged to execute; filterRequiredParameters returns it as the only
 * required parameter.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyPlayCall : BaseChaynsCall() {
    private lateinit var uri: String

    override fun call() {
        execute(uri)
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(uri)
    }
}
