package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.CallbackReturnTypes
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaCommandResult
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaSettings
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall.OtaVehicleBooking
import com.renrivo.javaLogger.Log
import com.vehiclekey.sdk.VehicleKeySdk

/**
 * Runs the page's vehicle-key commands (call 136) on the vehicle-key SDK and hands each step of
 * the SDK to the page as an OtaCommandResult of the command.
 */
class OtaKeyController private constructor(private val sdk: VehicleKeySdk) {

    fun executeOtaCommand(
        commandType: Int,
        vehicleBooking: OtaVehicleBooking?,
        settings: OtaSettings?,
        callback: (OtaCommandResult) -> Unit
    ) {
        Log.d(TAG, "executeOtaCommand $commandType, vehicle ${vehicleBooking?.vehicleId}")
        sdk.execute(commandType, vehicleBooking?.vehicleId, settings?.scanTimeoutMs ?: DEFAULT_SCAN_TIMEOUT_MS) { event, data ->
            callback(OtaCommandResult(commandType, data, returnType(event).value))
        }
    }

    private fun returnType(event: VehicleKeySdk.Event): CallbackReturnTypes = when (event) {
        VehicleKeySdk.Event.SERVICE_INITIALIZED -> CallbackReturnTypes.SdkServiceInitialized
        VehicleKeySdk.Event.SCAN_STARTED -> CallbackReturnTypes.ScanStarted
        VehicleKeySdk.Event.SCAN_STOPPED -> CallbackReturnTypes.ScanStopped
        VehicleKeySdk.Event.BLE_ERROR -> CallbackReturnTypes.BleError
        VehicleKeySdk.Event.EXECUTION_FINISHED -> CallbackReturnTypes.ExecutionFinished
    }

    companion object {
        private const val TAG = "OtaKeyController"
        private const val DEFAULT_SCAN_TIMEOUT_MS = 10000L
        private val instance: OtaKeyController by lazy { OtaKeyController(VehicleKeySdk.instance) }

        @JvmStatic
        fun getINSTANCE(): OtaKeyController = instance
    }
}
