package com.Renrivo.android.slitte.web.call.iweech

import com.Renrivo.android.chayns.calls.action.general.IWeechDataCall
import com.Renrivo.android.chayns.calls.action.general.IWeechSendActionCall
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.google.gson.JsonNull
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.iweechlibrary.IWeechAppSettings
import com.renrivo.labs.iweechlibrary.IWeechCmd.Enum.IWeechActionType
import com.renrivo.labs.iweechlibrary.IWeechModule

/**
 * SEND_IWEECH_ACTION and GET_IWEECH_DATA: lock, lights and reads of an iWeech bike through the
 * IWeech module. The bike is found by its name and accepts the connection for the logged-in person
 * with the booking's BLE key. The page gets the connection state, the bike's data and an exception
 * (null when none) once the command is done.
 */
class ChaynsIWeechFactory(private val bleDevicesFactory: ChaynsBleDevicesFactory, private val webView: IChaynsWebView) {
    private val TAG = "ChaynsIWeechFactory"

    /** Status names a page reads, mapped to their read actions. */
    private val statusActions = mapOf(
        "lock" to IWeechActionType.LOCK, "light" to IWeechActionType.LIGHT, "battery" to IWeechActionType.BATTERY,
        "motorTemperature" to IWeechActionType.MOTOR_TEMPERATURE, "speed" to IWeechActionType.SPEED,
        "rideMode" to IWeechActionType.RIDE_MODE, "treadlePower" to IWeechActionType.TREADLE_POWER,
        "position" to IWeechActionType.POSITION, "bikeSerial" to IWeechActionType.BIKE_SERIAL,
        "brainVersion" to IWeechActionType.BRAIN_VERSION, "gattServerVersion" to IWeechActionType.GATT_SERVER_VERSION,
        "brainDestination" to IWeechActionType.BRAIN_DESTINATION, "wlanStatus" to IWeechActionType.WLAN_STATUS
    )

    class IWeechException(val type: Int, val message: String)

    fun sendIWeechAction(booking: IWeechSendActionCall.IWeechBooking, bikeActions: IWeechSendActionCall.IWeechActions, callback: (Any?) -> Unit) {
        val actions = ArrayList<DeviceAction>()
        bikeActions.lock?.let { actions.add(DeviceAction(IWeechActionType.LOCK, if (it) 1 else 0)) }
        bikeActions.light?.let { actions.add(DeviceAction(IWeechActionType.LIGHT, it)) }
        if (bikeActions.disconnect == true) actions.add(DeviceAction(2, 1))
        val settings = bikeActions.initSdk
        execute(DeviceBooking(booking.id.toString(), null, booking.bikeName, null, booking.beginTimestampMs, booking.endTimestampMs),
            booking.bleAuthKey, actions, settings) { state, data, ex -> callback(IWeechSendActionCall.IWeechActionResult(state, data, ex)) }
    }

    fun getIWeechData(booking: IWeechDataCall.IWeechBooking, bikeStatus: Array<String>, getStateUpdates: Boolean, callback: (Any?) -> Unit) {
        val actions = bikeStatus.mapNotNull { statusActions[it] }.distinct().map { DeviceAction(it, -1) }
        execute(DeviceBooking(booking.id.toString(), null, booking.bikeName, null, booking.beginTimestampMs, booking.endTimestampMs),
            booking.bleAuthKey, actions, null) { state, data, ex -> callback(IWeechDataCall.IWeechDataResult(state, data, ex)) }
    }

    private fun execute(
        booking: DeviceBooking, bleAuthKey: String?, actions: List<DeviceAction>, sdkSettings: IWeechSendActionCall.IWeechSdkSettings?,
        answer: (Int, Any, Any) -> Unit
    ) {
        val disconnected = DeviceConnectionState.DISCONNECTED.ordinal
        PermissionManager.requestBluetoothAndLocationPermissionsWithResult(webView.getActivity(), callback = object : BluetoothLocationPermissionCallback {
            override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                if (resultCode != BluetoothLocationPermissionResultCode.Ok) {
                    answer(disconnected, JsonNull.INSTANCE, IWeechException(ProgressErrorType.PERMISSION_NOT_GRANTED.numVal, "permission not granted"))
                    return
                }
                val app = bleDevicesFactory.deviceControlAppInstance ?: run {
                    answer(disconnected, JsonNull.INSTANCE, IWeechException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control app not available"))
                    return
                }
                val module = app.getModule(ModuleType.IWeech) as IWeechModule
                val appSettings = module.iWeechAppSettings
                module.setDeviceAppSettings(IWeechAppSettings(sdkSettings?.fallbackCommandExecutionTimeout ?: appSettings.fallbackCommandExecutionTimeout,
                    sdkSettings?.validateBookingUrl ?: appSettings.validateBookingUrl ?: "", LoginManager.getInstance()?.personID))
                sdkSettings?.let { module.setDefaultCommandSettings(commandSettings(module.defaultCommandSettings, it)) }

                if (actions.isEmpty()) {
                    answer(disconnected, JsonNull.INSTANCE, if (sdkSettings != null) JsonNull.INSTANCE else IWeechException(ProgressErrorType.INVALID_PARAMETER.numVal, "no valid action."))
                    return
                }
                val command = DeviceCommand(ModuleType.IWeech, booking, module.defaultCommandSettings,
                    (listOf(DeviceAction(IWeechActionType.BLE_AUTHORIZE, null, bleAuthKey)) + actions).toTypedArray())
                app.executeCommand(command) { progress ->
                    Log.d(TAG, "executeCommand, progressType: " + progress.progressType)
                    if (progress.progressType != ProgressType.ON_COMMAND_FINISHED && progress.progressType != ProgressType.ON_COMMAND_ERROR) return@executeCommand
                    val state = progress.device?.connectionState?.ordinal ?: disconnected
                    val ex = progress.deviceException?.let { IWeechException(it.exceptionType?.numVal ?: ProgressErrorType.UNHANDLED_EXCEPTION.numVal, it.message ?: "") }
                    answer(state, progress.device?.data ?: JsonNull.INSTANCE, ex ?: JsonNull.INSTANCE)
                }
            }
        })
    }

    /** The page's SDK settings over the module's current ones. */
    private fun commandSettings(current: DeviceCommandSettings, s: IWeechSendActionCall.IWeechSdkSettings) = DeviceCommandSettings(
        s.authenticationTimeoutMs ?: current.authenticateTimeoutMs, s.scanTimeoutMs ?: current.scanTimeoutMs,
        s.connectTimeoutMs ?: current.connectTimeoutMs, s.actionTimeoutMs ?: current.actionTimeoutMs,
        s.actionPauseMs ?: current.actionPauseMs, BleScanMode.values().firstOrNull { it.numVal == s.scanMode } ?: current.scanMode,
        s.matchMode?.let { BleMatchMode.values().getOrNull(it) } ?: current.matchMode,
        s.maxCommandQueueSize ?: current.maxCommandQueueSize, s.forceAuthentication ?: current.isForceAuthentificationRequest
    )
}
