/*
 * Calls execute with no arguments to get the connected device and reports it to the callback. The
 * response has the same six fields as the connection listener's response.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BluetoothDevice

class BluetoothGetConnectedDeviceCall : BaseChaynsCall() {

    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {

        // Anything other than a BluetoothDevice, null included, produces no callback.
        execute {
            if (it is BluetoothDevice) injectJavascript(callback, BluetoothConnectedResponse(it))
        }
    }

    /**
     * Copies the name, MAC address, UUIDs, type and the paired and connected flags at
     * construction.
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
