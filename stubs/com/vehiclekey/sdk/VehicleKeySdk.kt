/*
 * Stand-in for the third-party vehicle-key SDK that OtaKeyController fronts (not served by any
 * registry). It takes the command and searches for the vehicle, but no vehicle is ever in reach:
 * after the scan time it reports a Bluetooth error and the end of the execution.
 */
package com.vehiclekey.sdk

import android.os.Handler
import android.os.Looper

class VehicleKeySdk private constructor() {

    enum class Event { SERVICE_INITIALIZED, SCAN_STARTED, SCAN_STOPPED, BLE_ERROR, EXECUTION_FINISHED }

    fun interface Listener {
        fun onEvent(event: Event, data: Any?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var initialized = false

    /** Runs one command for the vehicle; each step goes to the listener on the main thread. */
    fun execute(command: Int, vehicleId: Long?, scanTimeoutMs: Long, listener: Listener) {
        handler.post {
            if (!initialized) {
                initialized = true
                listener.onEvent(Event.SERVICE_INITIALIZED, null)
            }
            listener.onEvent(Event.SCAN_STARTED, vehicleId)
            handler.postDelayed({
                listener.onEvent(Event.SCAN_STOPPED, vehicleId)
                listener.onEvent(Event.BLE_ERROR, "vehicle $vehicleId not found")
                listener.onEvent(Event.EXECUTION_FINISHED, command)
            }, scanTimeoutMs)
        }
    }

    companion object {
        val instance: VehicleKeySdk by lazy { VehicleKeySdk() }
    }
}
