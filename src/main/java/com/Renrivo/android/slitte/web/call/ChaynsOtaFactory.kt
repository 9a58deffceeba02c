/*
 * Bridges the page's over-the-air key calls: one handler asks for Bluetooth and location
 * permissions and turns the outcome into a RequestPermissionsResult, the other asks for the same
 * permissions and then hands the command to the OtaKeyController singleton. initFactory maps both
 * handlers to integer ids.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.OtaRequestPermissionsCall.RequestPermissionsResult
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaCommandResult
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaSettings
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaVehicleBooking
import com.Renrivo.android.slitte.manager.OtaKeyController
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.IChaynsWebView
import kotlin.reflect.KFunction

class ChaynsOtaFactory(
    private val webView: IChaynsWebView
) : ChaynsCallFactory {

    companion object {
        private val TAG = ChaynsOtaFactory::class.java.name
    }

    fun onRequestOtaPermissions(callback: (RequestPermissionsResult) -> Unit) {
        PermissionManager.requestBluetoothAndLocationPermissionsWithResult(
            webView.activity
        ) { resultCode ->
            val missingRights = when (resultCode) {
                BluetoothLocationPermissionResultCode.BluetoothDeclined -> arrayListOf("bluetooth")
                BluetoothLocationPermissionResultCode.LocationDeclined -> arrayListOf("location")
                else -> arrayListOf()
            }
            // Success is true only for Ok, so a code outside the two denials still reports false,
            // with an empty missing list.
            callback(RequestPermissionsResult(resultCode == BluetoothLocationPermissionResultCode.Ok, missingRights))
        }
    }

    fun executeOtaCommand(
        commandType: Int,
        vehicleBooking: OtaVehicleBooking?,
        settings: OtaSettings?,
        callback: (OtaCommandResult) -> Unit
    ) {
        // The command runs inside the lambda that PermissionManager calls back, so it starts only
        // once that callback fires. The page's callback is passed through unchanged, so
        // OtaKeyController produces the result.
        PermissionManager.requestBluetoothAndLocationPermissions(
            webView.activity
        ) {
            OtaKeyController.getINSTANCE().executeOtaCommand(
                commandType,
                vehicleBooking,
                settings,
                callback
            )
        }
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            134 to ::onRequestOtaPermissions,
            136 to ::executeOtaCommand
        )
    }
}
