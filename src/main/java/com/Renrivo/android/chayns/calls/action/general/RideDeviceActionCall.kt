package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * API function to lock, unlock or get status of vehicle.
 *
 * ### Parameters
 * * cb: Callback function
 * * mac: Mac address of car
 * * rideDeviceActions: A Json Object which describes the actions, which should be made on the device
 *
 * ### Status Codes:
 * * 0 -> successfully performed actions
 * * 1 -> device was not found
 * * 2 -> could not perform Fetch
 * * 3 -> could not perform unlock
 * * 4 -> could not perform setRideState
 * * 5 -> PowerSaving mode is activated
 *
 *
 * ### Example JSON
 * * Perform actions on a device:
 *
 * ```
 * device.rideDeviceAction("callback", "mac", {power:true, driveState:1, unlock:true});
 * ```
 *
 */
internal class RideDeviceActionCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var address: String
    private lateinit var rideDeviceActions: RideDeviceActions

    /**
     * All three are lateinit, and reading one that was never set throws
     * UninitializedPropertyAccessException.
     */
    override fun filterRequiredParameters(): Array<Any> {
        return arrayOf(callback, address, rideDeviceActions)
    }

    override fun call() {
        // Status is one of the documented codes 0..5 and reaches script wrapped as an object with
        // a status field.
        execute(address, rideDeviceActions) { status: Int ->
            injectJavascript(callback, RideDeviceResponse(status))
        }
    }

    private data class RideDeviceResponse(
        val status: Int
    )

    /**
     * The setters are private, so other Kotlin code cannot assign these fields. A null value means
     * that action was not given.
     */
    class RideDeviceActions {
        var power: Boolean? = null
            private set
        var driveState: Int? = null
            private set
        var unlock: Boolean? = null
            private set
    }
}
