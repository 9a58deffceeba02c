/*
 * Runs execute and injects its response under callback, but only when callback is non-empty.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ListBeaconsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // With an empty callback neither execute nor injectJavascript runs.
        if (!TextUtils.isEmpty(callback)) {
            val response = execute()
            injectJavascript(callback, response)
        }
    }
}
