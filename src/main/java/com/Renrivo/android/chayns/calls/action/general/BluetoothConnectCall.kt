/*
 * Passes mac, uuid, heartbeat and the connect flag to execute, then reports the Boolean it yields
 * to the callback as isConnected.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class BluetoothConnectCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var mac: String? = null
    private var uuid: String? = null
    private var heartbeat: String? = null
    private var connect: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback, mac, connect)
    }

    override fun call() {

        // Sets a fixed default UUID only when the caller gave none; a supplied uuid is kept
        // unchanged.
        if (uuid == null) {
            uuid = "00001101-0000-1000-8000-00805f9b34fb"
        }

        execute(mac, uuid, heartbeat, connect) { it: Boolean ->
            injectJavascript(callback, DeviceConnectCallResponse(it))
        }
    }

    data class DeviceConnectCallResponse(val isConnected: Boolean)
}
