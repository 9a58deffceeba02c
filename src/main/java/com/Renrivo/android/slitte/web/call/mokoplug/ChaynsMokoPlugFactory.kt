package com.Renrivo.android.slitte.web.call.mokoplug

import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall
import com.Renrivo.android.chayns.calls.action.general.MokoPlugControlCall.MokoPlugControlResult
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.mokoplug.MokoPlugCmd.Enum.MokoplugActionType
import com.renrivo.labs.mokoplug.MokoPlugState.MokoplugData

/**
 * MOKOPLUG_CONTROL: switches a smart plug and reads its values through the MokoPlug module. Without
 * a booking it searches the plugs around; the page's callback gets every step of the command.
 */
class ChaynsMokoPlugFactory(private val bleDevicesFactory: ChaynsBleDevicesFactory, private val webView: IChaynsWebView) {
    private val TAG = "ChaynsMokoPlugFactory"

    fun mokoPlugControl(
        callback: (Any?) -> Unit, booking: MokoPlugControlCall.MokoPlugBooking?, validateBookingUrl: String?, setSwitchState: Boolean?,
        setSwitchStateAfterBoot: Int?, countdownTime: Int?, getPowerConsumption: Boolean, disconnect: Boolean
    ) {
        PermissionManager.requestBluetoothAndLocationPermissionsWithResult(webView.getActivity(), callback = object : BluetoothLocationPermissionCallback {
            override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                if (resultCode != BluetoothLocationPermissionResultCode.Ok) {
                    callback(error(ProgressErrorType.PERMISSION_NOT_GRANTED.numVal, "permission not granted"))
                    return
                }
                val app = bleDevicesFactory.deviceControlAppInstance ?: run {
                    callback(error(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control app not available"))
                    return
                }
                val module = ModuleType.MokoPlug
                app.getModule(module).settings.validateBookingUrl = validateBookingUrl ?: ""

                val token = LoginManager.getInstance()?.currentToken
                val actions = ArrayList<DeviceAction>()
                val deviceBooking = if (booking == null) {
                    // no plug named: search the plugs around
                    actions.add(DeviceAction(0, null as String?))
                    DeviceBooking("1", null, null, token, 1L, 2L)
                } else {
                    if (setSwitchState != null) actions.add(DeviceAction(MokoplugActionType.SWITCH_STATE, if (setSwitchState) 1 else 0))
                    if (setSwitchStateAfterBoot != null) actions.add(DeviceAction(MokoplugActionType.POWER_ON_SWITCH_STATE, setSwitchStateAfterBoot))
                    if (countdownTime != null) actions.add(DeviceAction(MokoplugActionType.SET_COUNTDOWN, countdownTime))
                    if (getPowerConsumption) actions.add(DeviceAction(MokoplugActionType.CURRENT_CONSUMPTION, -1))
                    if (actions.isEmpty()) actions.add(DeviceAction(1, null as String?))
                    if (disconnect) actions.add(DeviceAction(2, 1))
                    DeviceBooking(booking.id, booking.deviceMac, booking.deviceName, token, booking.beginTimestampMs, booking.endTimestampMs)
                }
                val command = DeviceCommand(module, deviceBooking, app.getModule(module).defaultCommandSettings, actions.toTypedArray())

                app.executeCommand(command) { progress ->
                    Log.d(TAG, "executeCommand (module: $module), progressType: " + progress.progressType)
                    val result = MokoPlugControlResult()
                    result.setProgressType(when (progress.progressType) {
                        ProgressType.ON_SCAN_STARTED -> MokoPlugControlResult.ProgressType.SEARCHING
                        ProgressType.ON_DEVICE_FOUND, ProgressType.ON_DEVICE_UPDATED -> MokoPlugControlResult.ProgressType.FOUND
                        ProgressType.ON_CONNECTING -> MokoPlugControlResult.ProgressType.CONNECTING
                        ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> MokoPlugControlResult.ProgressType.CONNECTED
                        ProgressType.ON_COMMAND_FINISHED -> MokoPlugControlResult.ProgressType.COMMAND_FINISHED
                        ProgressType.ON_COMMAND_ERROR -> MokoPlugControlResult.ProgressType.ERROR
                        else -> return@executeCommand
                    })
                    val devices = if (command.isMultipleDeviceSearch) progress.scanResult.orEmpty() else listOf(progress.device)
                    devices.filterNotNull().forEach { result.addMokoPlugInfo(parseDeviceData(it)) }
                    progress.deviceException?.let {
                        result.exception = MokoPlugControlResult.MokoPlugException(it.exceptionType?.numVal ?: ProgressErrorType.UNHANDLED_EXCEPTION.numVal, it.message ?: "")
                    }
                    callback(result)
                }
            }
        })
    }

    private fun error(type: Int, message: String) = MokoPlugControlResult().apply {
        exception = MokoPlugControlResult.MokoPlugException(type, message)
    }

    private fun parseDeviceData(device: Device) = MokoPlugControlResult.MokoPlugInfo().apply {
        mac = device.mac
        name = device.name
        bleConnected = device.connectionState == DeviceConnectionState.CONNECTION_READY
        val data = device.data as? MokoplugData ?: return@apply
        switchState = data.switchState
        switchStateAfterBoot = data.powerOnSwitchState?.toInt()
        current = data.current
        voltage = data.voltage
        consumption = data.power
        overloadState = data.overloadState
        if (data.countdownValueSet != null) {
            countdown = MokoPlugControlResult.CountdownInformation().apply {
                enabled = data.countdownActivated
                value = data.countdownValueSet
                remaining = data.countdownRemainingTimeS
            }
        }
    }
}
