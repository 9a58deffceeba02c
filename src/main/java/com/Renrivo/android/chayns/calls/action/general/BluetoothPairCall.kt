/*
 * Passes mac and the connect and unpairAll flags to execute, then reports its Boolean outcome to
 * the callback as operationSucceed.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BluetoothPairCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * mac is optional here, unlike callback and connect, and stays null when it is not supplied.
     */
    private var mac: String? = null
    private var connect: Boolean = false
    private var unpairAll: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, connect)
    }

    override fun call() {

        execute(mac, connect, unpairAll) { it: Boolean ->
            injectJavascript(callback, DevicePairCallResponse(it))
        }
    }

    data class DevicePairCallResponse(var operationSucceed: Boolean)
}
