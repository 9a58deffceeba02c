/*
 * Runs a BLE scan for Airdentify devices through execute with the enable flag, optional filter and
 * rationale message, and injects whatever result arrives into the JavaScript callback.
 * FindBleDevicesRetValue is the result shape: one constructor carries the found devices, the other
 * carries error flags and text gathered into a BleError.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BleError

class FindBleAirdentifyCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var enable = false
    private var filter: Int? = null
    private var rationaleMessage: String? = null

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() =
        execute(enable, filter, { result: Any? -> injectJavascript(callback, result) }, rationaleMessage)

    class FindBleDevicesRetValue {
        private var activateBluetooth : Boolean? = null
        private var phoneRestartNeed : Boolean? = null
        private var errorText : String? = null
        var error : BleError? = null
        var devices : ArrayList<AirdentifyDevice>? = null

        constructor(devices: ArrayList<AirdentifyDevice>?){
            this.devices = devices
        }

        // The two permission flags go only into BleError; activateBluetooth, phoneRestartNeed and
        // errorText are also kept in private fields, and devices stays null.
        constructor(locationPermissionsNeeded: Boolean?, bluetoothPermissionsNeeded: Boolean?, activateBluetooth: Boolean?, phoneRestartNeed: Boolean?, errorText: String?){
            this.activateBluetooth = activateBluetooth
            this.phoneRestartNeed = phoneRestartNeed
            this.errorText = errorText
            this.error = BleError(locationPermissionsNeeded, bluetoothPermissionsNeeded, activateBluetooth, phoneRestartNeed, errorText)
        }
    }

    /**
     * Every property is a private val, so other Kotlin code cannot read them.
     */
    class AirdentifyDevice (
            private val id : String,
            private val found : Int,
            private val strength : Int?,
            private val avgStrength : Int?,
            private val avgStrengthWeighted : Int?,
            private val type : Int,
            private val proximity : Int?,
            private val os : Int?,
            private val accuracy : Float?
    )
}
