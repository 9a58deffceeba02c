/*
 * Runs one bike control request from a web call: it gets Bluetooth and location permission,
 * authorizes the bike online, turns the call's flags into a device command, runs it through the
 * device control app and reports progress. The path is permission request, then
 * BikeOnlineAuthFactory.executeAuth, then executeCommand, whose progress updates become
 * BikeControlCallResult objects. The same callback can therefore be called many times: once per
 * mapped progress update, and once more on an error. Device state is read into BikeInfo only for
 * VanMoof modules, and any failure is reported as an ERROR result carrying a BikeException code.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeException
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeInfo
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.slitte.data.model.BikeActionBundle
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData
import com.renrivo.labs.vanmoof.VanMoofUtil
import org.json.JSONObject

/**
 * Holds no per-request state beyond locals, so calls to bikeControl do not share results; the
 * ChaynsBleDevicesFactory supplies the device control app used by each request.
 */
class BikeControlFactory(private val bleDevicesFactory: ChaynsBleDevicesFactory) {
    internal val TAG: String = "BikeControlFactory"

    /**
     * Created once in init and reused for the online authorization of every request.
     */
    private val onlineAuthFactory: BikeOnlineAuthFactory
    private val gson: Gson

    init {
        this.onlineAuthFactory = BikeOnlineAuthFactory()
        this.gson = Gson()
    }


    /**
     * Without a callback nothing is started, since every outcome, success or error, is reported
     * only through it.
     */
    fun bikeControl(call: BikeControlCall, callback: Callback<BikeControlCall.BikeControlCallResult>?, activity: Activity) {
        if (callback == null) {
            return
        }

        try {
            // The permission request is asynchronous, so this outer try only catches exceptions
            // thrown while starting it, not those thrown later inside onResponse.
            PermissionManager.requestBluetoothAndLocationPermissionsWithResult(activity, callback = object : BluetoothLocationPermissionCallback {
                override fun onResponse(resultCode: BluetoothLocationPermissionResultCode) {
                    // Any result code other than Ok ends the request with a single
                    // PERMISSION_NOT_GRANTED error before any network or Bluetooth work.
                    if (resultCode != BluetoothLocationPermissionResultCode.Ok) {
                        returnErrorCallback(callback,
                                BikeException(ProgressErrorType.PERMISSION_NOT_GRANTED.numVal, "permission not granted")
                        )
                        return
                    }

                    // A null or empty bikeId switches the whole flow to multi-device search: the
                    // module type then comes from the call, not the auth response, and only a scan
                    // action is sent.
                    val multiSearch = isMultiDeviceSearch(call.bikeId)
                    var jsonBody: JSONObject? = null
                    // The request body is serialized with Gson and read back as a JSONObject; on
                    // failure only a warning is logged and authorization goes on with a null body.
                    if (call.requestBody != null) {
                        try {
                            jsonBody = JSONObject(gson.toJson(call.requestBody))
                        } catch (e: Exception) {
                            Log.w(TAG, "bikeControl, failed to parse requestBody to json")
                        }

                    }

                    val onlineAuthBundle = BikeActionBundle(
                            call.bikeId,
                            tobitUserId,
                            multiSearch,
                            call.authType,
                            jsonBody,
                            call.qa)

                    // Authorization results arrive on this callback; onError forwards the
                    // library's exception unchanged, while a response continues to module
                    // selection and command execution.
                    onlineAuthFactory.executeAuth(onlineAuthBundle, object : BikeControlAuthResponse.Callback {
                        override fun onResponseReceived(authResponse: BikeControlAuthResponse?) {
                            try {
                                // Example: bikeId "" with multiSearchBikeType 1 selects VanMoof
                                // even if authResponse is null; with a bikeId the type comes from
                                // authResponse, so a null response gives null and an invalid
                                // device type error.
                                val bikeTypeIdentifier = if (!multiSearch) authResponse?.bikeType else call.multiSearchBikeType
                                val moduleType = if (bikeTypeIdentifier == 1) ModuleType.VanMoof else null
                                if (moduleType == null || !isSupportedBikeModule(moduleType)) {
                                    returnErrorCallback(callback,
                                            BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "invalid device type.")
                                    )
                                    return
                                }

                                // Without a device control app instance, an error result is sent
                                // to the callback.
                                val deviceControlApp = bleDevicesFactory.deviceControlAppInstance
                                if (deviceControlApp == null) {
                                    returnErrorCallback(callback,
                                            BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control app not available.")
                                    )
                                    return
                                }
                                deviceControlApp.getModule(moduleType).settings.setValidateBookingUrl("")

                                // The booking carries the bike id and the current login token; the
                                // bike name is left null here.
                                val booking = getBikeModuleBooking(call.bikeId, null)

                                // An empty array can only come from a single-bike call that sets
                                // no flag and has no auth response, which ends with a no valid
                                // action error.
                                val actions = getDeviceActions(moduleType, multiSearch, authResponse, call)
                                if (actions.isEmpty()) {
                                    returnErrorCallback(callback,
                                            BikeException(ProgressErrorType.INVALID_PARAMETER.numVal, "no valid action.")
                                    )
                                    return
                                }

                                val defaultSettings = deviceControlApp.getModule(moduleType).defaultCommandSettings
                                val command = DeviceCommand(moduleType, booking, defaultSettings, actions)
                                // A one-slot holder for the last device snapshot, created only for
                                // single-bike calls that disconnect; every later bikeInfo!! is
                                // guarded by the same two conditions, so it is never null when
                                // dereferenced.
                                val bikeInfo = if (call.disconnect && !multiSearch) arrayOfNulls<BikeControlCall.BikeControlCallResult.BikeInfo>(1) else null
                                // The lambda runs once per progress update from the library, so
                                // every mapped update below produces its own callback result.
                                deviceControlApp.executeCommand(command) { progress ->
                                    if (progress == null) {
                                        return@executeCommand
                                    }
                                    try {
                                        Log.d(TAG, "executeCommand (module: $moduleType), progressType: ${progress.progressType}")
                                        val type: BikeControlCall.BikeControlCallResult.ProgressType
                                        // Library progress types are folded into the call's own
                                        // ProgressType; ON_ACTION_FINISHED and unmapped types send
                                        // nothing to the web callback.
                                        when (progress.progressType) {
                                            ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> type = BikeControlCall.BikeControlCallResult.ProgressType.CONNECTED
                                            ProgressType.ON_SCAN_STARTED -> type = BikeControlCall.BikeControlCallResult.ProgressType.SEARCHING
                                            ProgressType.ON_ACTION_FINISHED -> {
                                                // After each finished action other than type 2, the
                                                // disconnect action added by getDeviceActions, the
                                                // device is parsed into the holder, so it keeps the
                                                // state read before the bike disconnected.
                                                if (call.disconnect && !multiSearch && progress.currentAction != null && progress.currentAction.type != 2 && progress.device != null) {
                                                    bikeInfo!![0] = parseDeviceData(progress.moduleType, progress.device)
                                                }
                                                return@executeCommand
                                            }
                                            ProgressType.ON_COMMAND_FINISHED -> type = BikeControlCall.BikeControlCallResult.ProgressType.COMMAND_EXECUTED
                                            ProgressType.ON_DEVICE_FOUND, ProgressType.ON_DEVICE_UPDATED -> type = BikeControlCall.BikeControlCallResult.ProgressType.FOUND
                                            ProgressType.ON_CONNECTING -> type = BikeControlCall.BikeControlCallResult.ProgressType.CONNECTING
                                            ProgressType.ON_COMMAND_ERROR -> type = BikeControlCall.BikeControlCallResult.ProgressType.ERROR
                                            else -> return@executeCommand
                                        }

                                        // In multi-search the whole scan result is reported;
                                        // otherwise a list holding just progress.device, whose
                                        // null entry is skipped in the loop below.
                                        val devices = if (multiSearch) progress.scanResult else ArrayList(listOf(progress.device))
                                        val bikeInfoList = ArrayList<BikeControlCall.BikeControlCallResult.BikeInfo>()
                                        // True only on ON_COMMAND_FINISHED for a single-bike
                                        // disconnecting call with a stored snapshot; then the
                                        // snapshot is reported instead of re-parsing the device
                                        // after disconnect.
                                        val deviceDisconnectInfoSent = progress.progressType == ProgressType.ON_COMMAND_FINISHED && call.disconnect && !multiSearch && devices.size == 1 && bikeInfo!![0] != null
                                        for (d in devices) {
                                            if (d == null) {
                                                continue
                                            }

                                            // parseDeviceData returns null for devices it cannot
                                            // read, and those are left out, so the list can be
                                            // empty even when devices were found.
                                            val info = if (deviceDisconnectInfoSent) bikeInfo!![0] else parseDeviceData(progress.moduleType, d)
                                            if (info != null) {
                                                bikeInfoList.add(info)
                                            }
                                        }
                                        // Reports connected only for CONNECTED or
                                        // CONNECTION_READY; a null device or any other state gives
                                        // false.
                                        val connected = progress.device?.connectionState != null && (progress.device?.connectionState == DeviceConnectionState.CONNECTED || progress.device?.connectionState == DeviceConnectionState.CONNECTION_READY)
                                        var exception: BikeControlCall.BikeControlCallResult.BikeException? = null
                                        // An exception object is attached only to ERROR updates,
                                        // and only when the library supplies one; its message
                                        // falls back to the exception type name.
                                        if (type == BikeControlCall.BikeControlCallResult.ProgressType.ERROR) {
                                            val error = progress.deviceException
                                            if (error != null) {
                                                exception = BikeException(error.exceptionType.numVal, error.message ?: error.exceptionType.toString())
                                            }
                                        }
                                        callback.callback(
                                                BikeControlCall.BikeControlCallResult(bikeInfoList, connected, type.ordinal, exception)
                                        )
                                    } catch (e: Exception) {
                                        // A failure while building one progress result becomes an
                                        // ERROR result, and later progress updates are still
                                        // handled.
                                        returnErrorCallback(callback,
                                                BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: " + e.message)
                                        )
                                    }
                                }
                            } catch (e: Exception) {
                                returnErrorCallback(callback,
                                        BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall progress update: " + e.message)
                                )
                            }
                        }

                        // The exception may be null; returnErrorCallback then sends an ERROR
                        // result without one.
                        override fun onError(e: BikeException?) {
                            returnErrorCallback(callback, e)
                        }
                    })
                }

            })
        } catch (e: Exception) {
            // Covers exceptions thrown synchronously while the permission request is being
            // started.
            returnErrorCallback(callback,
                    BikeException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "exception in chaynsCall: " + e.message)
            )
        }

    }

    /**
     * Gives other code access to the factory passed in at construction.
     */
    fun getBleDevicesFactory(): ChaynsBleDevicesFactory {
        return bleDevicesFactory
    }

    /**
     * The booking is built fresh on each call, so it always holds the token of the user logged in
     * at that moment, or null if LoginManager has no instance.
     */
    internal fun getBikeModuleBooking(bikeId: String?, bikeName: String?): DeviceBooking {
        return DeviceBooking("1", bikeId, bikeName, LoginManager.getInstance()?.currentToken, 1L, 2L)
    }

    /**
     * Builds the ordered action list: the auth key action first, then write actions, then read
     * actions, and a disconnect action last, so reads see the values written earlier in the same
     * command.
     */
    internal fun getDeviceActions(moduleType: ModuleType, isMultiSearch: Boolean, authResponse: BikeControlAuthResponse?, call: BikeControlCall): Array<DeviceAction> {
        // Multi-search gets a single action of type 0 with a null string, and every other flag,
        // disconnect included, is ignored.
        if (isMultiSearch) {
            return arrayOf(DeviceAction(0, null as String?))
        }

        val actions = ArrayList<DeviceAction>()
        if (moduleType == ModuleType.VanMoof) {
            if (authResponse != null) {
                // Added only when authorization returned a response, using its user key id and
                // bike key.
                actions.add(DeviceAction(300, authResponse.bikeUserKeyId, authResponse.bikeKey))
            }

            if (call.setSleepMode != null) {
                actions.add(DeviceAction(105, if (call.setSleepMode!!) 1 else 0))
            }
            if (call.getModuleState) {
                actions.add(getReadAction(105))
            }

            // The boolean is inverted here: unlock true sends value 0 and unlock false sends 1,
            // unlike the sleep mode and alarm flags, where true sends 1.
            if (call.unlock != null) {
                actions.add(DeviceAction(100, if (!call.unlock!!) 1 else 0))
            }
            if (call.lightMode != null) {
                actions.add(DeviceAction(101, call.lightMode))
            }
            if (call.powerMode != null) {
                actions.add(DeviceAction(102, call.powerMode))
            }
            if (call.region != null) {
                actions.add(DeviceAction(106, call.region))
            }
            if (call.shiftingMode != null) {
                actions.add(DeviceAction(108, call.shiftingMode))
            }
            // The six int shifting points are narrowed to bytes, so values outside -128..127 wrap,
            // for example 200 becomes -56.
            if (call.shiftingPoints != null) {
                val p = call.shiftingPoints!!
                val shiftingPoints = ShiftingPoints(p.upTwo.toByte(), p.upThree.toByte(), p.upFour.toByte(),
                        p.downOne.toByte(), p.downTwo.toByte(), p.downThree.toByte())
                actions.add(VanMoofUtil.getShiftingPointsUpdateAction(shiftingPoints))
            }
            if (call.alarmEnabled != null) {
                actions.add(DeviceAction(104, if (call.alarmEnabled!!) 1 else 0))
            }

            if (call.getUnlocked) {
                actions.add(getReadAction(100))
            }
            if (call.getLightMode) {
                actions.add(getReadAction(101))
            }
            if (call.getPowerMode) {
                actions.add(getReadAction(102))
            }
            if (call.getRegion) {
                actions.add(getReadAction(106))
            }
            if (call.getShiftingPoints) {
                actions.add(getReadAction(107))
            }
            if (call.getShiftingMode) {
                actions.add(getReadAction(108))
            }
            // One flag can add two read actions; getMainBatteryInfo alone adds types 200 and 204,
            // in that order.
            if (call.getMainBatteryInfo) {
                actions.add(getReadAction(200))
                actions.add(getReadAction(204))
            }
            if (call.getSubBatteryInfo) {
                actions.add(getReadAction(201))
                actions.add(getReadAction(205))
            }
            if (call.getDistance) {
                actions.add(getReadAction(202))
            }
            if (call.getFirmwareInfo) {
                actions.add(getReadAction(203))
            }
            if (call.getAlarmInfo) {
                actions.add(getReadAction(103))
                actions.add(getReadAction(104))
            }
        }
        // Appended for any module type, so a non-VanMoof call with disconnect set still returns
        // one action.
        if (call.disconnect) {
            actions.add(DeviceAction(2, 1))
        }

        return actions.toTypedArray()
    }

    /**
     * A read request is an action of the given type with value -1; getDeviceActions uses it for
     * every get flag.
     */
    private fun getReadAction(actionType: Int): DeviceAction {
        return DeviceAction(actionType, -1)
    }


    /**
     * Copies name and MAC into a BikeInfo and, for VanMoof, the decoded device fields; other
     * module types give null.
     */
    internal fun parseDeviceData(moduleType: ModuleType, device: Device?): BikeInfo? {
        if (device == null) {
            return null
        }

        val bikeInfo = BikeInfo()
        bikeInfo.bikeName = device.name
        bikeInfo.bikeId = device.mac

        if (moduleType == ModuleType.VanMoof) {
            // The cast throws if a VanMoof device carries another data type; in the progress
            // handler that becomes an UNHANDLED_EXCEPTION result.
            val deviceData = device.data as VanMoofData

            bikeInfo.bleAuthOk = deviceData.bleAuthOk
            bikeInfo.unlocked = deviceData.unlocked
            // Byte fields are widened to Int and null stays null, so fields the command did not
            // read are reported as null.
            bikeInfo.lightMode = if (deviceData.lightMode != null) deviceData.lightMode!!.toInt() else null
            bikeInfo.powerMode = if (deviceData.powerLevel != null) deviceData.powerLevel!!.toInt() else null
            bikeInfo.region = deviceData.regionType
            bikeInfo.batVal = if (deviceData.motorBatVal != null) deviceData.motorBatVal!!.toInt() else null
            bikeInfo.subBatVal = if (deviceData.moduleBatVal != null) deviceData.moduleBatVal!!.toInt() else null
            bikeInfo.distance = deviceData.distance
            bikeInfo.batState = if (deviceData.motorBatState != null) deviceData.motorBatState!!.toInt() else null
            bikeInfo.subBatState = if (deviceData.moduleBatState != null) deviceData.moduleBatState!!.toInt() else null
            bikeInfo.alarmState = if (deviceData.alarmState != null) deviceData.alarmState!!.toInt() else null
            bikeInfo.alarmMode = if (deviceData.alarmMode != null) deviceData.alarmMode!!.toInt() else null
            bikeInfo.moduleState = deviceData.moduleState
            bikeInfo.shiftingMode = if (deviceData.shiftingMode != null) deviceData.shiftingMode!!.toInt() else null

            // Points are copied only when the device has reported them; otherwise
            // bikeInfo.shiftingPoints keeps whatever BikeInfo starts with.
            val points = deviceData.shiftingPoints
            if (points != null) {
                bikeInfo.shiftingPoints = BikeControlCall.ShiftingPoints(
                        points.upTwo.toInt(),
                        points.upThree.toInt(),
                        points.upFour.toInt(),
                        points.downThree.toInt(),
                        points.downTwo.toInt(),
                        points.downOne.toInt())
            }

            // Only the bike firmware version is filled in, and the Firmware object is created only
            // when that version is known.
            if (deviceData.bikeFirmwareVersion != null) {
                val firmware = BikeInfo.Firmware()
                firmware.bike = deviceData.bikeFirmwareVersion
                bikeInfo.firmware = firmware
            }

            return bikeInfo
        }

        // Reached for any module other than VanMoof, so such devices are left out of the reported
        // list.
        return null
    }


    /**
     * Only VanMoof is accepted, and null gives false.
     */
    internal fun isSupportedBikeModule(type: ModuleType?): Boolean {
        return type != null && type == ModuleType.VanMoof
    }

    /**
     * Example: null and "" both give true, while " " gives false, because only the length is
     * checked.
     */
    private fun isMultiDeviceSearch(bikeId: String?): Boolean {
        return bikeId == null || bikeId.isEmpty()
    }

    /**
     * Sends one ERROR result with an empty device list; bleConnected defaults to null, so callers
     * that omit it report an unknown connection state.
     */
    private fun returnErrorCallback(callback: Callback<BikeControlCall.BikeControlCallResult>?, exception: BikeException?, bleConnected: Boolean? = null) {
        callback?.callback(
                BikeControlCall.BikeControlCallResult(ArrayList(), bleConnected, BikeControlCall.BikeControlCallResult.ProgressType.ERROR.ordinal, exception)
        )
    }

    companion object {

        /**
         * Read each time it is used; fails with a NullPointerException when
         * LoginManager.getInstance returns null.
         */
        val tobitUserId: Int?
            get() = LoginManager.getInstance()!!.currentTobitUserId

        /**
         * True when NetworkUtils reports that no network is available, evaluated on every read.
         */
        val isOffline: Boolean
            get() = !NetworkUtils.isNetworkAvailable()
    }
}
