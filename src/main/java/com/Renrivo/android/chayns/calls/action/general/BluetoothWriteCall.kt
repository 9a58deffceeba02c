/*
 * Hands data to execute and passes every value it reports, which may be null, straight to the
 * callback without wrapping it.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BluetoothWriteCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var data: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, data)
    }

    override fun call() {
        execute(data, { javaScriptString: Any? ->
            injectJavascript(callback, javaScriptString)
        })
    }
}
