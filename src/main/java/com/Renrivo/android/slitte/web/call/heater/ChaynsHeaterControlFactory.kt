/*
 * Runs a heater control request from a web call against an ExtremeLineHeater device over Bluetooth
 * and reports progress back through a callback. heaterControl first asks for Bluetooth and
 * location permissions, then runs an online auth step, then turns the call's flags into an ordered
 * array of device actions and executes them as one command. Each progress update from the device
 * library is mapped to a HeaterControlResult, so the callback can fire many times for one request.
 * A failure at any stage is reported through returnErrorCallback as a result with progress type
 * ERROR and no device data.
 */
package com.Renrivo.android.slitte.web.call.heater

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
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
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterState.ElHeaterData

/**
 * Needs the BLE devices factory only for its deviceControlAppInstance, which is read at run time
 * after auth succeeds, not when this object is built.
 */
class ChaynsHeaterControlFactory(
    val bleDevicesFactory: ChaynsBleDevicesFactory
) {
    internal val TAG = "ChaynsHeaterControlFactory"

    /**
     * One auth helper per factory instance; every heaterControl request goes through it before any
     * device command is built.
     */
    private val onlineAuthFactory = ChaynsHeaterOnlineAuthFactory()

    /**
     * Works asynchronously: it returns at once, and all results, including errors, arrive through
     * callback. The steps run in order: permission, then auth, then command. The command only
     * starts once both earlier steps have succeeded.
     */
    fun heaterControl(
        activity: Activity,
        call: HeaterControlCall,
        callback: Callback<HeaterControlCall.HeaterControlResult>
    ) {
        try {
            // The outer try only covers the permission request call itself; exceptions thrown
            // later inside the nested callbacks are caught by their own try blocks.
            PermissionManager.requestBluetoothAndLocationPermissionsWithResult(activity, callback = object : BluetoothLocationPermissionCallback {
                override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                    // Any result other than Ok ends the request with a PERMISSION_NOT_GRANTED
                    // error, and no auth or device work is done.
                    if (resultCode != BluetoothLocationPermissionResultCode.Ok) {
                        returnErrorCallback(callback, ProgressErrorType.PERMISSION_NOT_GRANTED.numVal, "permission not granted")
                        return
                    }

                    // Auth errors are passed straight to the callback. On success the auth
                    // response may carry a new password and a max heat time, which
                    // getDeviceActions uses.
                    onlineAuthFactory.executeAuth(call, object : HeaterControlAuthResponse.Callback {
                        override fun onError(e: HeaterControlCall.HeaterControlResult.HeaterException?) {
                            returnErrorCallback(callback, e)
                        }

                        override fun onResponseReceived(authResponse: HeaterControlAuthResponse?) {
                            try {
                                val module = ModuleType.ExtremeLineHeater

                                // If the device control instance is not yet available, the request
                                // ends with an UNHANDLED_EXCEPTION error instead of a null
                                // dereference.
                                val deviceControlAppInstance = bleDevicesFactory.deviceControlAppInstance ?: run {
                                    returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control app instance not available")
                                    return
                                }

                                deviceControlAppInstance.getModule(module).settings.validateBookingUrl = ""

                                // The booking gets the heater id from the call and the current
                                // login token; its other fields are fixed values set in
                                // getDummyBooking.
                                val dummyBooking = getDummyBooking(call.deviceId)
                                // Built before the command so that an empty action list can be
                                // rejected without touching the device.
                                val actions = getDeviceActions(call, authResponse)

                                // With multiSearch off and no flags set, no action is produced and
                                // the request fails with INVALID_PARAMETER.
                                if (actions.isEmpty()) {
                                    returnErrorCallback(callback, ProgressErrorType.INVALID_PARAMETER.numVal, "no valid action.")
                                    return
                                }

                                val defaultSettings = deviceControlAppInstance.getModule(module).defaultCommandSettings

                                val deviceCommand = DeviceCommand(module, dummyBooking, defaultSettings, actions)

                                // A one-element array holds the device data captured at
                                // ON_ACTION_FINISHED, so that a later ON_COMMAND_FINISHED update
                                // for the same command can still return it.
                                val disconnectedDeviceData = arrayOf<HeaterControlCall.HeaterData?>(null)

                                // The lambda runs once per progress update; null updates are
                                // ignored. An exception while handling an update turns into one
                                // error callback, but it does not stop the command.
                                deviceControlAppInstance.executeCommand(deviceCommand) {
                                    if (it != null) {
                                        try {
                                            Log.d(TAG, "executeCommand (module: $module), progressType: " + it.progressType)

                                            // Library progress types are mapped onto the call's
                                            // progress types. Any type not listed here returns
                                            // early, and no callback is sent for it.
                                            val progressType = when(it.progressType) {
                                                ProgressType.ON_CONNECTING -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.CONNECTING
                                                }
                                                ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.CONNECTED
                                                }
                                                // No result is sent for this update. It only takes a
                                                // data snapshot when the action is not the
                                                // disconnect action, which getDeviceActions builds
                                                // with type 2, in single-device disconnect mode.
                                                ProgressType.ON_ACTION_FINISHED -> {
                                                    // we need the data of the connected device, even if we disconnect it (in case there is only one device and disconnect is true)
                                                    if (call.disconnect && !call.multiSearch && it.currentAction != null && (it.currentAction.type == null || it.currentAction.type != 2)) {
                                                        if (it.device != null) {
                                                            disconnectedDeviceData[0] = parseDeviceData(it.device)
                                                        }
                                                    }

                                                    // we do not have any data to return anyway here
                                                    return@executeCommand
                                                }
                                                ProgressType.ON_COMMAND_ERROR -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.ERROR
                                                }
                                                // Both a first sighting and an update of a device
                                                // are reported to the caller as FOUND.
                                                ProgressType.ON_DEVICE_FOUND, ProgressType.ON_DEVICE_UPDATED -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.FOUND
                                                }
                                                ProgressType.ON_COMMAND_FINISHED -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.COMMAND_EXECUTED
                                                }
                                                ProgressType.ON_SCAN_STARTED -> {
                                                    HeaterControlCall.HeaterControlResult.ProgressType.SEARCHING
                                                }
                                                else -> {
                                                    return@executeCommand
                                                }
                                            }

                                            // In multiSearch mode the whole scan result is
                                            // reported. Otherwise only the update's single device
                                            // is reported, which may be null and is then skipped.
                                            val foundDevices: List<Device?> = if (call.multiSearch) {
                                                it.scanResult
                                            } else {
                                                listOf(it.device)
                                            }
                                            val myDeviceDataList = ArrayList<HeaterControlCall.HeaterData>()

                                            // Uses the cached snapshot only at final command
                                            // completion, in single-device disconnect mode, with
                                            // exactly one entry and a snapshot present. For
                                            // example, with disconnect true, multiSearch false and
                                            // a snapshot taken after a read action, the final
                                            // result carries that snapshot instead of re-parsing
                                            // the now disconnected device.
                                            val returnData = (it.progressType == ProgressType.ON_COMMAND_FINISHED && call.disconnect && !call.multiSearch && foundDevices.size == 1 && disconnectedDeviceData[0] != null)

                                            for (device in foundDevices) {
                                                if (device != null) {
                                                    // A device whose parsed data is null is left out, so
                                                    // the list can be shorter than foundDevices, or
                                                    // empty.
                                                    val heaterData = if (returnData) disconnectedDeviceData[0] else parseDeviceData(device)

                                                    if (heaterData != null) {
                                                        myDeviceDataList.add(heaterData)
                                                    }
                                                }
                                            }

                                            // True only when the update's device is in state
                                            // CONNECTED or CONNECTION_READY; a null device or null
                                            // state gives false.
                                            val bleConnected = it.device != null && it.device.connectionState != null && (it.device.connectionState == DeviceConnectionState.CONNECTED || it.device.connectionState == DeviceConnectionState.CONNECTION_READY)

                                            // An exception is attached only to ERROR results, and
                                            // only when the library supplied one. Its message
                                            // falls back to the exception type's name when the
                                            // message is null.
                                            var exceptionType: HeaterControlCall.HeaterControlResult.HeaterException? = null
                                            if (progressType == HeaterControlCall.HeaterControlResult.ProgressType.ERROR) {
                                                if (it.deviceException != null) {
                                                    exceptionType = HeaterControlCall.HeaterControlResult.HeaterException(it.deviceException.exceptionType.numVal, it.deviceException.message
                                                        ?: it.deviceException.exceptionType.toString())
                                                }
                                            }

                                            callback.callback(HeaterControlCall.HeaterControlResult(myDeviceDataList, bleConnected, progressType, exceptionType))
                                        } catch (ex: Exception) {
                                            // The return only leaves this one progress update;
                                            // later updates from the same command are still
                                            // handled.
                                            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: ${ex.message}")
                                            return@executeCommand
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // Catches failures while setting up the command, for example from
                                // getModule or executeCommand, after auth has already succeeded.
                                returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: ${e.message}")
                            }
                        }
                    })
                }
            })
        } catch (e: Exception) {
            returnErrorCallback(callback, ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall: ${e.message}")
        }
    }

    /**
     * Builds the booking the command is tied to: the given heater id, which may be null, and the
     * current login token, which is null when LoginManager has no instance.
     */
    internal fun getDummyBooking(elHeaterId: String?): DeviceBooking = DeviceBooking("1", elHeaterId, null, LoginManager.getInstance()?.currentToken, 1L, 2L)

    /**
     * Wraps a numeric error code and a message in a HeaterException and sends it as an ERROR
     * result.
     */
    private fun returnErrorCallback(callback: Callback<HeaterControlCall.HeaterControlResult>, exType: Int, exMessage: String? = null, bleConnected: Boolean? = null) {
        returnErrorCallback(callback, HeaterControlCall.HeaterControlResult.HeaterException(exType, exMessage), bleConnected)
    }

    /**
     * Sends an ERROR result with a null device list. A null callback is ignored, and a null
     * exception is passed through unchanged.
     */
    private fun returnErrorCallback(callback: Callback<HeaterControlCall.HeaterControlResult>?, exception: HeaterControlCall.HeaterControlResult.HeaterException?, bleConnected: Boolean? = null) {
        callback?.callback(HeaterControlCall.HeaterControlResult(null, bleConnected, HeaterControlCall.HeaterControlResult.ProgressType.ERROR, exception))
    }

    /**
     * Builds the action array in a fixed order: writes first, then reads, then disconnect last.
     * Each action is added only when its flag is true or its value is non-null.
     */
    internal fun getDeviceActions(call: HeaterControlCall, authResponse: HeaterControlAuthResponse?): Array<DeviceAction> {
        // In multiSearch mode every other flag is ignored, and only the single search action is
        // returned.
        if (call.multiSearch) {
            // search action
            return arrayOf(DeviceAction(0, null as String?))
        }

        val actionList = ArrayList<DeviceAction>()

        // The new password comes from the auth response, not from the call, so it is null when the
        // auth response is null.
        if (call.setPassword) { actionList.add(DeviceAction(ElHeaterActionType.CHANGE_PASSWORD, authResponse?.newPassword)) }

        // Anti-freeze is sent as 1 or 0 together with the temperature as a string; the temperature
        // may be null even when activation is set.
        if (call.setAntiFreezeActivated != null) { actionList.add(DeviceAction(ElHeaterActionType.ANTI_FREEZE, if (call.setAntiFreezeActivated == true) 1 else 0, toLibString(call.setAntiFreezeTemperature))) }
        if (call.setMaxRoomTemperature != null) { actionList.add(DeviceAction(ElHeaterActionType.MAX_ROOM_TEMP, toLibString(call.setMaxRoomTemperature))) }
        if (call.deactivateTemperatureSensor) { actionList.add(DeviceAction(ElHeaterActionType.DEACTIVATE_TEMP_SENSOR, 1)) }
        if (call.setTimeModeActivated != null) { actionList.add(DeviceAction(ElHeaterActionType.TIME_MODE_ACTIVATION, if (call.setTimeModeActivated == true) 1 else 0)) }
        if (call.setHeatLevel != null) { actionList.add(DeviceAction(ElHeaterActionType.HEAT_LEVEL, call.setHeatLevel)) }

        // A max heat time from the auth response takes priority over the call's value. For
        // example, auth 60 and call 30 give 60, and auth null with call 30 gives 30.
        val maxHeatTime = if (authResponse?.maxHeatTime != null) authResponse.maxHeatTime else call.setMaxHeatTime
        if (maxHeatTime != null) { actionList.add(DeviceAction(ElHeaterActionType.MAX_HEAT_TIME, maxHeatTime)) }

        // Each read request reuses the write action type with the value -1 from getReadAction.
        if (call.getHeatLevel) { actionList.add(getReadAction(ElHeaterActionType.HEAT_LEVEL)) }
        if (call.getMaxHeatTime) { actionList.add(getReadAction(ElHeaterActionType.MAX_HEAT_TIME)) }
        if (call.getSerialNumber) { actionList.add(getReadAction(ElHeaterActionType.GET_SERIAL_NUMBER)) }
        if (call.getFirmwareVersion) { actionList.add(getReadAction(ElHeaterActionType.GET_FIRMWARE_VERSION)) }
        if (call.getTempSensorData) { actionList.add(getReadAction(ElHeaterActionType.GET_TEMP_SENSOR_DATA)) }
        if (call.getAntiFreezeInfo) { actionList.add(getReadAction(ElHeaterActionType.ANTI_FREEZE)) }
        if (call.getMaxRoomTemperature) { actionList.add(getReadAction(ElHeaterActionType.MAX_ROOM_TEMP)) }

        // disconnect action
        if (call.disconnect) { actionList.add(DeviceAction(2, 1)) }

        return actionList.toTypedArray()
    }

    /**
     * Copies the device name and MAC, plus heater readings and temperature sensor values, into the
     * call's data type. It returns null when the device or its data is null, so a device with no
     * data yet is not reported.
     */
    internal fun parseDeviceData(device: Device?): HeaterControlCall.HeaterData? {
        if (device == null) return null

        val returnData = HeaterControlCall.HeaterData()
        returnData.deviceName = device.name
        returnData.deviceId = device.mac

        if (device.data != null) {
            // The cast assumes the ExtremeLineHeater module's data type; any other type throws,
            // and the progress handler's catch turns that into an error callback.
            val deviceData = device.data as ElHeaterData

            returnData.heatLevel = deviceData.heatLevel
            returnData.heatMode = deviceData.heatMode
            returnData.maxHeatTime = deviceData.maxHeatTime
            returnData.maxRoomTemp = deviceData.maxRoomTemp
            returnData.serialNumber = deviceData.serialNumber
            returnData.firmwareVersion = deviceData.firmwareVersion
            returnData.antiFreezeActivated = deviceData.antiFreezeActivated
            returnData.antiFreezeTemp = deviceData.antiFreezeTemp

            // tempSensor is dereferenced directly, so a null sensor object throws here and ends up
            // in the same error path.
            val sensorData = HeaterControlCall.TempSensorData()

            sensorData.activated = deviceData.tempSensor.activated
            sensorData.batVal = deviceData.tempSensor.batVal
            sensorData.connected = deviceData.tempSensor.connected
            sensorData.currentTemp = deviceData.tempSensor.currentTemp
            sensorData.currentHumidity = deviceData.tempSensor.currentHumidity
            sensorData.macAddress = deviceData.tempSensor.macAddress

            returnData.tempSensor = sensorData

            return returnData
        }

        return null
    }

    /**
     * Marks an action as a read by pairing the action type with the value -1.
     */
    private fun getReadAction(actionType: Int): DeviceAction = DeviceAction(actionType, -1)

    /**
     * Converts the number to a string and replaces any comma with a dot; null stays null, so an
     * unset value is passed on as null.
     */
    private fun toLibString(value: Double?): String? {
        if (value != null) {
            val s = value.toString()
            return s.replace(",", ".")
        }

        return null
    }
}
