/*
 * Starts or stops listening through execute, depending on enabled, and turns each BluetoothDevice
 * it reports into a response for the callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BluetoothDevice

class BluetoothConnectionListenerCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var enabled: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        // callback is lateinit, so building this array throws UninitializedPropertyAccessException
        // if it was never set.
        return arrayOf(enabled, callback)
    }

    override fun call() {

        // Any value that is not a BluetoothDevice, including null, is dropped without a callback.
        execute(enabled) {
            if (it is BluetoothDevice) injectJavascript(callback, BluetoothConnectedResponse(it))
        }
    }

    /**
     * Copies six device properties into private fields when it is constructed.
     */
    private inner class BluetoothConnectedResponse(_device: BluetoothDevice) {

        private val name = _device.name
        private val mac = _device.macAddress
        private val uuids = _device.UUIDS
        private val type = _device.type
        private val paired = _device.paired
        private val connected = _device.connected
    }
}
