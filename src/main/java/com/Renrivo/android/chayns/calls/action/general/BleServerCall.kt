/*
 * Switches a BLE server on or off from JavaScript. The enabled flag goes to execute together with
 * a lambda. Each value the lambda receives is cast to BleServerResponse, wrapped in
 * BleServerCallResponse and injected into the page under the callback name. The companion
 * constants are fixed UUID strings for the service, characteristic and descriptor.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleServerResponse

class BleServerCall : BaseChaynsCall() {


    private var enabled: Boolean = false
    private lateinit var callback: String

    /**
     * Enabled always has a value (false by default), so only an unset callback makes building this
     * array throw.
     */
    override fun filterRequiredParameters(): Array<Any> = arrayOf(enabled, callback)

    override fun call() {
        // The cast assumes the handler reports a BleServerResponse. Any other type throws
        // ClassCastException inside the lambda.
        execute(enabled, { value: Any ->
            injectJavascript(
                callback,
                BleServerCallResponse(value as BleServerResponse)
            )
        })
    }

    enum class BleServerStatus(val value: Int) {
        ADVERTISING(0), STARTED(1), STOPPED(2)
    }

    private inner class BleServerCallResponse(response: BleServerResponse) {
        private val bleStatus: Int
        private val bleDevices: List<BleDevice>

        init {
            bleStatus = response.bleStatus
            // A null device list becomes an empty list, so the wrapper never carries null devices.
            bleDevices = response.devices ?: emptyList()
        }
    }

    companion object {
        const val SERVICE_UUID = "00007a72-0000-1000-8000-00805f9b34fb"
        const val CHARACTERISTIC_UUID = "7a3e7a72-5bdb-405c-bc19-d4f5b13ab9b1"
        const val DISCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb"
    }
}
