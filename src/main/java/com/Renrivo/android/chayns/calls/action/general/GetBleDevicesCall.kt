/*
 * Fetches BLE devices through execute with an optional filter and injects the typed
 * GetBleDevicesRetValue into the JavaScript callback. The result holds either devices or an error
 * built from the failure flags, with errorText public beside it.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.BleError

class GetBleDevicesCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var filter: Int? = null

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() =
        execute(filter, { value: GetBleDevicesRetValue -> injectJavascript(callback, value) })

    class GetBleDevicesRetValue {
        var devices : ArrayList<AirdentifyDevice>? = null
        var errorText : String? = null
        var error : BleError? = null

        constructor(devices: ArrayList<AirdentifyDevice>?){
            this.devices = devices
        }

        // Only errorText is stored besides BleError; the flags live solely inside it and devices
        // stays null.
        constructor(locationPermissionsNeeded: Boolean?, bluetoothPermissionsNeeded: Boolean?, activateBluetooth: Boolean?, phoneRestartNeed: Boolean?, errorText: String?){
            this.errorText = errorText
            this.error = BleError(locationPermissionsNeeded, bluetoothPermissionsNeeded, activateBluetooth, phoneRestartNeed, errorText)
        }
    }

    /**
     * Unlike the Airdentify device in FindBleAirdentifyCall, os here is non-null; all properties
     * are private vals.
     */
    class AirdentifyDevice (
            private val id : String,
            private val found : Int,
            private val strength : Int?,
            private val avgStrength : Int?,
            private val avgStrengthWeighted : Int?,
            private val type : Int,
            private val proximity : Int?,
            private val os : Int,
            private val accuracy : Float?
    )
}
