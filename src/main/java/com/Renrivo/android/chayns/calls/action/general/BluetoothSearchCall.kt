/*
 * Toggles a device search through execute and sends each value it reports to the callback,
 * choosing the response by runtime type. A found BluetoothDevice, a Boolean marking the end of the
 * scan and a ConnectedBluetoothDevice after pairing each have their own response class. Each class
 * copies its fields from the reported value.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BluetoothDevice
import com.Renrivo.android.chayns.calls.data.ConnectedBluetoothDevice

class BluetoothSearchCall : BaseChaynsCall() {

    private lateinit var callback: String
    private var enabled: Boolean = false

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(enabled, callback)
    }

    override fun call() {
        // The type checks run in this order and the first match wins; a value of any other type,
        // or null, sends nothing.
        execute(enabled) {
            if (it is BluetoothDevice) {
                injectJavascript(callback, BluetoothSearchCallResponse(it))
            } else if (it is Boolean) {
                injectJavascript(callback, BluetoothScanFinishedCallResponse(it))
            } else if (it is ConnectedBluetoothDevice) {
                injectJavascript(callback, BluetoothPairedCallResponse(it))
            }
        }
    }

    private inner class BluetoothScanFinishedCallResponse(private val scanFinished: Boolean)

    private inner class BluetoothPairedCallResponse(device: ConnectedBluetoothDevice) {

        /**
         * Mutable copies of the paired device's connection state, MAC address and name, taken at
         * construction.
         */
        var connectionOk: Boolean = device.isConnected
        var macAddress: String = device.macAddress
        var name: String = device.name
    }

    private inner class BluetoothSearchCallResponse(_device: BluetoothDevice) {

        val name = _device.name
        val mac = _device.macAddress
        val uuids = _device.UUIDS
        val type = _device.type
        val paired = _device.paired
        val connected = _device.connected
    }
}
