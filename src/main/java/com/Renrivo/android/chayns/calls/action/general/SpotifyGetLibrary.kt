/*
 * Asks execute for a result and forwards it, whatever its type, to the JavaScript callback named
 * by the required callback field.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyGetLibrary : BaseChaynsCall(){

    private lateinit var callback : String

    override fun call() {
        execute({ result: Any? -> injectJavascript(callback, result) })
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }
}
