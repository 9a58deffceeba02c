/*
 * Carries out a Bluetooth lock action requested by a call: it asks an auth handler for keys, picks
 * the device module, builds a list of device actions and runs them as one command on the device
 * control app. sendBleLockAction drives the whole flow. The auth handler's callback resolves the
 * ModuleType from either the call's multiSearchType or the backend's deviceType, checks the keys
 * and turns the call's flags into DeviceActions with the per-module builders. It then sends each
 * progress update of the command back through the caller's callback as a BleLockActionResult, with
 * device data parsed by parseDeviceData. Every failure path goes through returnErrorCallback,
 * which reports an ERROR result and, unless told not to, logs the failure. Each command keeps its
 * own cached lock infos and unlocked flag, which its progress callbacks share.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult.BleLockException
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockInfos
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.OpenedHistoryEntry
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.RfidCardInfo
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.SavedFingerprint
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.omnilibrary.OmniState.OmniData
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotActionType
import com.renrivo.labs.switchbot.switchBotState.SwitchBotData
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData

/**
 * Holds no per-request state of its own. Per-command state lives in locals captured by the
 * progress lambda, so one instance can serve several calls.
 */
class ChaynsBleLockFactoryV2 constructor(
    private val chaynsBleDevicesFactory: ChaynsBleDevicesFactory
) {

    /**
     * Numeric codes shared with the backend and the call data, plus small static helpers used
     * before any device work starts.
     */
    companion object {
        /**
         * Backend deviceType codes, mapped by getModuleTypeByDeviceType. Codes 0, 1 and 2 all map
         * to the Omni module, so the difference between them is not used here.
         */
        const val DEVICE_TYPE__OMNI_CABINET_LOCK = 0
        const val DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK = 1
        const val DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK = 2
        const val DEVICE_TYPE__PSLOCK = 3
        const val DEVICE_TYPE__VIANS_LOCK = 4
        const val DEVICE_TYPE__SWITCHBOT_BOT = 5

        //separate types for multi search
        private const val MULTI_SEARCH_TYPE__OMNI = 0
        /**
         * Codes for the call's multiSearchType, mapped by getModuleTypeByMultiSearchType. They
         * differ from the DEVICE_TYPE__ codes, so the same number can pick different modules: 1 is
         * PsLock here but an Omni code for the backend, and 3 or 4 map to nothing.
         */
        private const val MULTI_SEARCH_TYPE__PSLOCK = 1
        private const val MULTI_SEARCH_TYPE__VIANS_LOCK = 2
        private const val MULTI_SEARCH_TYPE__SWITCHBOT_BOT = 5

        private const val LOCK_TYPE__BOTH = 0
        private const val LOCK_TYPE__UAC = 1
        private const val LOCK_TYPE__SHARING = 2

        private const val TAG = "ChaynsBleLockFactoryV2"

        /**
         * True for null and for a zero-length string. Whitespace-only strings count as set.
         */
        private fun isNullOrEmpty(string: String?): Boolean {
            return string == null || string.isEmpty()
        }

        /**
         * A call with neither lockId nor lockName searches for many devices. sendBleLockAction
         * rejects calls that set both, so exactly one set means a single lock.
         */
        fun isMultiDeviceSearch(lockId: String?, lockName: String?): Boolean {
            return isNullOrEmpty(lockId) && isNullOrEmpty(lockName)
        }

        /**
         * Returns one of two fixed backend prefixes, chosen only by the qa flag.
         */
        fun getRemoteLockBackendUrlPrefix(qa: Boolean): String {
            return if (qa) "https://tappqa.vendor.example/RemoteLockBackend/v1.0/lock" else "https://webapi.vendor.example/RemoteLockBackend/v1.0/lock"
        }
    }

    /**
     * Supplies the unlock, new unlock and auth keys through RemoteLockAuthResponse.Callback before
     * any device command is built.
     */
    private val bleLockAuthHandler =
        ChaynsBleLockAuthHandler()

    /**
     * Command settings passed to every module except ViansLock, which uses its module's
     * defaultCommandSettings instead (see the choice before DeviceCommand is built).
     */
    private val moduleCommandSettings = DeviceCommandSettings(
        15000,
        10 * 1000,
        10 * 1000,
        15000,
        5,
        BleScanMode.LOW_LATENCY,
        BleMatchMode.AGGRESSIVE,
        5,
        false
    )

    /**
     * Entry point for one call. With a null callback it does nothing: no auth request and no
     * logging. Otherwise every outcome reaches the callback, either as an ERROR result from
     * returnErrorCallback or as progress results from the executed command. Results arrive
     * asynchronously and may arrive many times per call.
     */
    fun sendBleLockAction(
        callData: BleLockActionCallV2,
        callback: Callback<BleLockActionResult>?
    ) {
        if (callback == null) return
        // Catches exceptions thrown while this method and the auth request run synchronously and
        // reports them as UNHANDLED_EXCEPTION with no device type. Progress updates have their own
        // catch further down.
        try {
            // Rejects a call that names a lock both by id and by name. With only one of them set
            // it targets one lock, and with neither it becomes a multi-device search.
            if (!isNullOrEmpty(callData.lockId) && !isNullOrEmpty(callData.lockName)) {
                returnErrorCallback(
                    callback,
                    BleLockException(
                        ProgressErrorType.INVALID_PARAMETER.numVal,
                        "either lockId or lockName must be set."
                    ),
                    null,
                    callData.lockId,
                    callData.lockName
                )
                return
            }
            // Packs the request for the auth handler. The setUnlockKey flag travels with it, and
            // the handler reports back whether this is a multi-device search.
            val requestLockAuthData = BleLockActionBundle(
                callData.lockId,
                callData.lockName,
                callData.lockType,
                callData.setUnlockKey,
                callData.requestBody,
                callData.qa,
                ChaynsBleLockAuthHandler.tobitUserId
            )
            // The handler answers through exactly one of the two overrides below. All further
            // work, including building and executing the command, happens inside
            // onResponseReceived.
            bleLockAuthHandler.requestUnlockKey(
                requestLockAuthData,
                object : RemoteLockAuthResponse.Callback {

                    // Forwards the handler's exception unchanged. The device type is still unknown
                    // here, so null is logged.
                    override fun onError(e: BleLockException?) {
                        returnErrorCallback(
                            callback,
                            e,
                            null,
                            callData.lockId,
                            callData.lockName
                        )
                    }

                    // Receives the backend data and builds the command. The data may be null only
                    // when isMultiDeviceSearch is true, which the null check below enforces before
                    // any key is read.
                    override fun onResponseReceived(
                        isMultiDeviceSearch: Boolean,
                        remoteLockAuthResponse: RemoteLockAuthResponse?
                    ) {
                        // Example: a multi search with multiSearchType 2 gives ViansLock, while a
                        // single lock whose backend deviceType is 2 gives Omni. An unknown code
                        // gives null, which the isBleLockModule check below rejects.
                        val deviceType = if (isMultiDeviceSearch) {
                            getModuleTypeByMultiSearchType(callData.multiSearchType)
                        } else {
                            // Without a response there is no deviceType for a single lock.
                            // Returning here also keeps the non-null assertion on the response
                            // further down from ever failing.
                            if (remoteLockAuthResponse == null) {
                                returnErrorCallback(
                                    callback,
                                    BleLockException(
                                        ProgressErrorType.INVALID_DATA_RECEIVED.numVal,
                                        "no 'deviceType' received."
                                    ),
                                    null,
                                    callData.lockId,
                                    callData.lockName
                                )
                                return
                            }
                            getModuleTypeByDeviceType(remoteLockAuthResponse.deviceType)
                        }
                        val unlockKey: String?
                        val newUnlockKey: String?
                        val authKey: String?
                        if (isMultiDeviceSearch) {
                            // A multi search sends no keys, so getDeviceActions builds only its
                            // placeholder action for it.
                            unlockKey = null
                            newUnlockKey = null
                            authKey = null
                        } else {
                            unlockKey = remoteLockAuthResponse!!.unlockKey
                            newUnlockKey = remoteLockAuthResponse.newUnlockKey
                            authKey = remoteLockAuthResponse.authKey
                            // A call that asks to set a new unlock key fails with
                            // INVALID_ADMIN_KEY when the backend supplies no new key, before any
                            // device is contacted.
                            if (callData.setUnlockKey && isNullOrEmpty(newUnlockKey)) {
                                returnErrorCallback(
                                        callback,
                                        BleLockException(
                                                ProgressErrorType.INVALID_ADMIN_KEY.numVal,
                                                "no 'newUnlockKey' received."
                                        ),
                                        deviceType,
                                        callData.lockId,
                                        callData.lockName
                                )
                                return
                            }
                        }
                        // Catches every null module type, for example backend deviceType 7 or
                        // multiSearchType 3, and reports it as an invalid parameter.
                        if (!isBleLockModule(deviceType)) {
                            returnErrorCallback(
                                callback,
                                BleLockException(
                                    ProgressErrorType.INVALID_PARAMETER.numVal,
                                    "invalid device type."
                                ),
                                deviceType,
                                callData.lockId,
                                callData.lockName
                            )
                            return
                        }
                        // Without a device control app instance an error result is sent to the
                        // callback.
                        val deviceControlApp =
                            chaynsBleDevicesFactory.deviceControlAppInstance
                                ?: run {
                                    // The return here exits onResponseReceived, so no command is
                                    // built.
                                    returnErrorCallback(
                                        callback,
                                        BleLockException(
                                            ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                                            "device control app not available."
                                        ),
                                        deviceType,
                                        callData.lockId,
                                        callData.lockName
                                    )
                                    return
                                }
                        deviceControlApp.getModule(deviceType).settings.validateBookingUrl =
                            ""
                        // The booking takes the login token that is current at this moment, so a
                        // token change later does not affect this command.
                        val booking = getBleLockModuleBooking(
                            callData.lockId,
                            callData.lockName
                        )
                        // Builds the module-specific action list. Multi searches get the
                        // placeholder action, and unknown modules give null.
                        val actions = getDeviceActions(
                            callData,
                            unlockKey,
                            newUnlockKey,
                            authKey,
                            isMultiDeviceSearch,
                            deviceType
                        )
                        // Stops a command that would do nothing. Example: a PsLock call without an
                        // unlock key whose disconnect is false gives an empty list.
                        if (actions == null || actions.isEmpty()) {
                            returnErrorCallback(
                                callback,
                                BleLockException(
                                    ProgressErrorType.INVALID_PARAMETER.numVal,
                                    "no valid action."
                                ),
                                deviceType,
                                callData.lockId,
                                callData.lockName
                            )
                            return
                        }
                        // Only ViansLock uses its module's own default settings; every other
                        // module shares moduleCommandSettings.
                        val commandSettings = if (deviceType == ModuleType.ViansLock) {
                            deviceControlApp.getModule(deviceType).defaultCommandSettings
                        } else {
                            moduleCommandSettings
                        }
                        val command =
                            DeviceCommand(deviceType, booking, commandSettings, actions)
                        // state shared between the progress callbacks of this command
                        val tempLockInfos = arrayOfNulls<BleLockInfos>(1)
                        // Set once, when the first finished action shows the lock unlocked. Later
                        // finished actions then produce no further CONNECTED result, so the caller
                        // sees that state only once.
                        val unlockedResolved = booleanArrayOf(false)
                        // The library calls this lambda for every progress event of the command. A
                        // null event is dropped without a result.
                        deviceControlApp.executeCommand(command) { progress: DeviceProgress? ->
                            if (progress == null) return@executeCommand
                            // An exception while handling one progress event turns into an ERROR
                            // result without logging. Later events are still handled.
                            try {
                                Log.d(
                                    TAG,
                                    "executeCommand (module: $deviceType), progressType: ${progress.progressType}"
                                )
                                val progressType: BleLockActionResult.ProgressType
                                // Maps library progress to result types. Any type not listed, and
                                // the filtered cases below, return without calling back, so the
                                // caller sees only the listed phases.
                                when (progress.progressType) {
                                    ProgressType.ON_DEVICE_FOUND, ProgressType.ON_DEVICE_UPDATED -> progressType =
                                        BleLockActionResult.ProgressType.FOUND
                                    ProgressType.ON_CONNECTING -> progressType =
                                        BleLockActionResult.ProgressType.CONNECTING
                                    ProgressType.ON_CONNECTED, ProgressType.ON_CONNECTION_READY -> progressType =
                                        BleLockActionResult.ProgressType.CONNECTED
                                    ProgressType.ON_SCAN_STARTED -> progressType =
                                        BleLockActionResult.ProgressType.SEARCHING
                                    // Reports finished actions only when the call asked to
                                    // disconnect from a single lock. Each such action caches the
                                    // parsed lock state, and the first cache that shows unlocked
                                    // is sent as CONNECTED. Once the disconnect runs, the device
                                    // state may no longer reflect this.
                                    ProgressType.ON_ACTION_FINISHED -> if (callData.disconnect && !isMultiDeviceSearch && progress.currentAction != null) {
                                        //disconnect requested -> cache infos of current state and use them for the following progress callbacks
                                        // action type 2 is the disconnect action
                                        if (progress.currentAction.type == 2) return@executeCommand
                                        // Without a device there is nothing to parse, so the cache
                                        // keeps its previous value.
                                        if (progress.device == null) return@executeCommand
                                        tempLockInfos[0] = parseDeviceData(
                                            progress.moduleType,
                                            progress.device
                                        )
                                        // If the lock is still locked, or the flag is already set,
                                        // only the cache is refreshed and no callback is sent.
                                        if (!unlockedResolved[0] &&
                                            tempLockInfos[0] != null && tempLockInfos[0]!!.unlocked != null && tempLockInfos[0]!!.unlocked == true
                                        ) {
                                            unlockedResolved[0] = true
                                            progressType = BleLockActionResult.ProgressType.CONNECTED
                                        } else {
                                            return@executeCommand
                                        }
                                    } else {
                                        return@executeCommand
                                    }
                                    ProgressType.ON_COMMAND_ERROR -> progressType =
                                        BleLockActionResult.ProgressType.ERROR
                                    // For ViansLock, a data change is reported as CONNECTED only
                                    // when the data marks a learned fingerprint as updated. Every
                                    // other data change, and every other module's data change, is
                                    // dropped.
                                    ProgressType.ON_DATA_CHANGED ->                                         //sending separate callback when a learned fingerprint was updated (reported as CONNECTED)
                                        if (deviceType == ModuleType.ViansLock && progress.device != null) {
                                            val viansLockData =
                                                progress.device.data as ViansLockData?
                                            if (viansLockData == null || viansLockData.learnedFingerprintUpdated != true) return@executeCommand
                                            progressType = BleLockActionResult.ProgressType.CONNECTED
                                        } else {
                                            return@executeCommand
                                        }
                                    // Sent once the command's whole action list has run, or as the
                                    // library decides. The cached infos may replace the device
                                    // data for it.
                                    ProgressType.ON_COMMAND_FINISHED -> {
                                        progressType = BleLockActionResult.ProgressType.COMMAND_EXECUTED
                                    }
                                    else -> return@executeCommand
                                }
                                val scanResult: List<Device?>
                                // A multi search reports every device found so far on each event.
                                // A single lock reports only the event's device, which may be null
                                // and is then skipped.
                                scanResult = if (isMultiDeviceSearch) {
                                    //on multi search: send for all discovered devices
                                    progress.scanResult
                                } else {
                                    listOf(progress.device)
                                }
                                // True only for the final event of a single-lock command that
                                // included a disconnect.
                                val disconnectCommand = progress.progressType == ProgressType.ON_COMMAND_FINISHED &&
                                        callData.disconnect && !isMultiDeviceSearch
                                // Example: a disconnect command that unlocked the lock cached
                                // unlocked = true on a finished action. Its COMMAND_EXECUTED
                                // result then carries that cached state instead of state read
                                // after disconnecting. Without a cache, the device is parsed as
                                // usual.
                                val useTempInfos = disconnectCommand && scanResult.size == 1 && tempLockInfos[0] != null
                                val responseDevices = ArrayList<BleLockInfos>()
                                // Null devices and devices whose data cannot be parsed are left
                                // out, so the list can be empty even though the result is still
                                // sent.
                                for (device in scanResult) {
                                    if (device == null) continue
                                    val tempInfos: BleLockInfos? =
                                        if (useTempInfos) tempLockInfos[0] else parseDeviceData(
                                            progress.moduleType,
                                            device
                                        )
                                    if (tempInfos != null) {
                                        responseDevices.add(tempInfos)
                                    }
                                }
                                // Reads the event's own device even on multi search. It is true
                                // only for CONNECTED or CONNECTION_READY, and false when no device
                                // or state is known.
                                val connectionReady = if (progress.device?.connectionState != null) {
                                    progress.device?.connectionState == DeviceConnectionState.CONNECTED
                                            || progress.device?.connectionState == DeviceConnectionState.CONNECTION_READY
                                } else {
                                    false
                                }
                                // Only ERROR results carry an exception. Its message falls back to
                                // the exception type's name when the library gives no message.
                                var deviceException: BleLockException? = null
                                if (progressType === BleLockActionResult.ProgressType.ERROR) {
                                    val droidActionException = progress.deviceException
                                    if (droidActionException != null) {
                                        deviceException = if (droidActionException.message != null) BleLockException(
                                            droidActionException.exceptionType.numVal,
                                            droidActionException.message!!
                                        ) else BleLockException(
                                            droidActionException.exceptionType.numVal,
                                            droidActionException.exceptionType.toString()
                                        )
                                    }
                                }
                                val result = BleLockActionResult(
                                    responseDevices,
                                    connectionReady,
                                    progressType,
                                    deviceException
                                )
                                // Every event that gets this far produces exactly one callback,
                                // even with an empty device list.
                                callback.callback(result)
                            } catch (e: Exception) {
                                // logKibana is false, so a failing progress update is reported to
                                // the caller but not logged.
                                returnErrorCallback(
                                    callback,
                                    BleLockException(
                                        ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                                        "exception in chaynsCall progress update: " + e.message
                                    ),
                                    deviceType,
                                    callData.lockId,
                                    callData.lockName,
                                    logKibana = false
                                )
                            }
                        }
                    }
                }
            )
        } catch (e: Exception) {
            // Reached only for exceptions thrown before or during the synchronous part of the auth
            // request; the module is not known here.
            returnErrorCallback(
                callback,
                BleLockException(
                    ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                    "exception in chaynsCall: " + e.message
                ),
                null,
                callData.lockId,
                callData.lockName
            )
        }
    }

    /**
     * Translates the backend's deviceType into a library module. The codes 0, 1 and 2 merge into
     * Omni, and any other code outside 0 to 5 gives null.
     */
    private fun getModuleTypeByDeviceType(qaDeviceType: Int): ModuleType? {
        return when (qaDeviceType) {
            DEVICE_TYPE__OMNI_CABINET_LOCK,
            DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK,
            DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK -> {
                ModuleType.Omni
            }
            DEVICE_TYPE__PSLOCK -> {
                ModuleType.PsLock
            }
            DEVICE_TYPE__VIANS_LOCK -> {
                ModuleType.ViansLock
            }
            DEVICE_TYPE__SWITCHBOT_BOT -> {
                ModuleType.SwitchBot
            }
            else -> {
                null
            }
        }
    }

    /**
     * Translates the call's multiSearchType. Only 0, 1, 2 and 5 are known; 3, 4 and any other
     * value give null.
     */
    private fun getModuleTypeByMultiSearchType(qaDeviceType: Int): ModuleType? {
        return when (qaDeviceType) {
            MULTI_SEARCH_TYPE__OMNI -> ModuleType.Omni
            MULTI_SEARCH_TYPE__PSLOCK -> ModuleType.PsLock
            MULTI_SEARCH_TYPE__VIANS_LOCK -> ModuleType.ViansLock
            MULTI_SEARCH_TYPE__SWITCHBOT_BOT -> ModuleType.SwitchBot
            else -> null
        }
    }

    /**
     * Accepts exactly the four modules the two mappers can return. After mapping, it therefore
     * only rejects null.
     */
    private fun isBleLockModule(moduleType: ModuleType?): Boolean {
        return moduleType != null && (moduleType == ModuleType.PsLock || moduleType == ModuleType.Omni
                || moduleType == ModuleType.ViansLock || moduleType == ModuleType.SwitchBot)
    }

    /**
     * The five-argument form always logs. It delegates to the full form with logKibana set to
     * true.
     */
    fun returnErrorCallback(
        callback: Callback<BleLockActionResult>?,
        exception: BleLockException?,
        deviceType: ModuleType?,
        lockId: String?,
        lockName: String?
    ) {
        returnErrorCallback(callback, exception, deviceType, lockId, lockName, true)
    }

    /**
     * Sends an ERROR result with no devices and a null connection state, then logs an
     * ON_COMMAND_ERROR entry. The logged error code is the exception's type, or
     * UNHANDLED_EXCEPTION when the exception is null.
     */
    fun returnErrorCallback(
        callback: Callback<BleLockActionResult>?,
        lockException: BleLockException?,
        moduleType: ModuleType?,
        deviceId: String?,
        deviceName: String?,
        logKibana: Boolean = true
    ) {
        // A null callback skips only the result; logging still happens.
        if (callback != null) {
            val result = BleLockActionResult(
                null,
                null,
                BleLockActionResult.ProgressType.ERROR,
                lockException
            )
            callback.callback(result)
        }
        if (logKibana) {
            ChaynsBleDevicesFactory.logBleProgressResult(
                ProgressType.ON_COMMAND_ERROR.numVal,
                moduleType,
                deviceId,
                deviceName,
                if (lockException != null) lockException.exceptionType else ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                null,
                null
            )
        }
    }

    /**
     * Builds a new booking for each command. Only the lock id, the lock name and the current login
     * token vary; the other arguments are fixed.
     */
    private fun getBleLockModuleBooking(lockId: String?, lockName: String?): DeviceBooking {
        return DeviceBooking(
            "1",
            lockId,
            lockName,
            LoginManager.getInstance().currentToken,
            1,
            2
        )
    }

    /**
     * Chooses the action builder by module and returns its list as an array. It returns null for
     * an unknown module, which the caller reports as "no valid action".
     */
    private fun getDeviceActions(
        callData: BleLockActionCallV2,
        unlockKey: String?,
        newUnlockKey: String?,
        authKey: String?,
        isMultiDeviceSearch: Boolean,
        deviceType: ModuleType?
    ): Array<DeviceAction>? {
        // This single action carries type 0 and a null string, whatever the multi-search module
        // is.
        if (isMultiDeviceSearch) { //on multi device just send one dummy action to get messages
            return arrayOf(DeviceAction(0, null as String?))
        }
        val actions =
            if (deviceType == ModuleType.PsLock) {
                getPsLockModuleActions(
                    unlockKey,
                    newUnlockKey,
                    callData.unlock,
                    callData.disconnect
                )
            } else if (deviceType == ModuleType.Omni) {
                getOmniLockModuleActions(
                    callData,
                    unlockKey,
                    newUnlockKey
                )
            } else if (deviceType == ModuleType.ViansLock) {
                getViansLockModuleActions(
                    callData,
                    unlockKey,
                    authKey,
                    newUnlockKey
                )
            } else if (deviceType == ModuleType.SwitchBot) {
                getSwitchBotModuleActions(
                    callData,
                    unlockKey,
                    newUnlockKey
                )
            } else {
                null
            }
        // An empty list gives an empty array, which the caller rejects just like null.
        return actions?.toTypedArray()
    }

    /**
     * Builds at most two actions. Type 300 is added only when both the unlock key and the unlock
     * flag are present; its parameter is 0 for unlock and 1 otherwise, and it carries the key.
     * Disconnect follows as type 2.
     */
    private fun getPsLockModuleActions(
        unlockKey: String?,
        newUnlockKey: String?,
        unlock: Boolean?,
        disconnect: Boolean?
    ): List<DeviceAction> {
        val actions: MutableList<DeviceAction> = ArrayList()
        if (unlockKey != null && unlock != null) {
            actions.add(
                DeviceAction(
                    300,
                    if (unlock) 0 else 1,
                    unlockKey
                )
            )
        }
        // A null disconnect adds nothing, just like false.
        if (disconnect != null && disconnect!!) {
            actions.add(
                DeviceAction(
                    2,
                    1
                )
            )
        }
        return actions
    }

    /**
     * Appends actions in a fixed order: key, low-battery setting, unlock, new key, status and
     * disconnect. Each one is added only if its input is present. The disconnect action (type 2)
     * is always last.
     */
    private fun getOmniLockModuleActions(
        callData: BleLockActionCallV2,
        unlockKey: String?,
        newUnlockKey: String?
    ): List<DeviceAction> {
        val actions: MutableList<DeviceAction> = ArrayList()
        // The key goes in its own action ahead of the others. The unlock action below does not
        // carry a key.
        if (unlockKey != null) {
            actions.add(
                DeviceAction(
                    301,
                    unlockKey
                )
            )
        }
        val autoUnlockOnVoltage = callData.autoUnlockOnLowBattery
        // A null autoUnlockOnLowBattery leaves the setting out; true becomes 1 and false becomes
        // 0.
        if (autoUnlockOnVoltage != null) {
            actions.add(
                DeviceAction(
                    305,
                    if (autoUnlockOnVoltage) 1 else 0
                )
            )
        }
        if (callData.unlock) {
            actions.add(
                DeviceAction(
                    300,
                    0
                )
            )
        }
        // Any new key the backend returns is sent, even when setUnlockKey was false. It is added
        // after the unlock, so unlocking uses the old key.
        if (newUnlockKey != null) {
            actions.add(
                DeviceAction(
                    302,
                    newUnlockKey
                )
            )
        }
        if (callData.getStatus) {
            actions.add(
                DeviceAction(
                    200,
                    -1
                )
            )
        }
        if (callData.disconnect) {
            actions.add(
                DeviceAction(
                    2,
                    1
                )
            )
        }
        return actions
    }

    /**
     * Builds the ViansLock list in a fixed order. The unlock and auth keys come first, then
     * unlock, card, key, history and fingerprint actions, and disconnect comes last. The local
     * disconnect flag can be forced on by a history request.
     */
    private fun getViansLockModuleActions(
        callData: BleLockActionCallV2,
        unlockKey: String?,
        authKey: String?,
        newUnlockKey: String?
    ): List<DeviceAction> {
        var disconnect = callData.disconnect
        val actions: MutableList<DeviceAction> = ArrayList()
        // The unlock key and the auth key each travel in their own action when present; either may
        // be missing.
        if (unlockKey != null) {
            actions.add(
                DeviceAction(
                    300,
                    unlockKey
                )
            )
        }
        if (authKey != null) {
            actions.add(
                DeviceAction(
                    301,
                    authKey
                )
            )
        }
        if (callData.unlock) {
            actions.add(
                DeviceAction(
                    100,
                    0
                )
            )
        }
        if (callData.getCardList == true) {
            actions.add(
                DeviceAction(
                    200,
                    -1
                )
            )
        }
        if (callData.startCardPairing == true) {
            actions.add(
                DeviceAction(
                    307,
                    1
                )
            )
        }
        // Sends the card's index and name together in one action.
        if (callData.updateCard != null) {
            val index = callData.updateCard!!.index
            val name = callData.updateCard!!.name
            actions.add(
                DeviceAction(
                    309,
                    index,
                    name
                )
            )
        }
        // The index is passed as given. Unlike the fingerprint deletion below, a negative value is
        // not filtered out.
        if (callData.deleteCardIndex != null) {
            actions.add(
                DeviceAction(
                    310,
                    callData.deleteCardIndex
                )
            )
        }
        if (callData.deleteAllCards == true) {
            actions.add(
                DeviceAction(
                    308,
                    1
                )
            )
        }
        // Supplying a new unlock key always adds a second action, type 305 with parameter 1, right
        // after it.
        if (newUnlockKey != null) {
            actions.add(
                DeviceAction(
                    302,
                    newUnlockKey
                )
            )
            actions.add(
                DeviceAction(
                    305,
                    1
                )
            )
        }
        if (callData.getOpenedHistory != null) {
            // Example: a request for 10 entries asks for 10 and one for 80 asks for 50. A value of
            // 0 or below adds nothing and does not force a disconnect.
            if (callData.getOpenedHistory!! > 0) {
                // at most 50 history entries are requested
                actions.add(
                    DeviceAction(
                        201,
                        if (callData.getOpenedHistory!! < 50
                        ) callData.getOpenedHistory else 50
                    )
                )
                // A history request forces a disconnect at the end, even when the call did not ask
                // for one.
                disconnect = true
            }
        }
        // Any non-null addFingerprint starts learning with index -1. The name action follows only
        // when the string is non-empty.
        if (callData.addFingerprint != null) { //add
            actions.add(
                DeviceAction(
                    311,
                    -1
                )
            )
            if (callData.addFingerprint!!.isNotEmpty()) {
                actions.add(
                    DeviceAction(
                        314,
                        callData.addFingerprint!!
                    )
                )
            }
        }
        // Replacing needs an index; without one, nothing is added even if a name was given. The
        // name action follows only for a non-empty name.
        if (callData.replaceFingerprint != null && callData.replaceFingerprint!!.index != null) {
            actions.add(
                DeviceAction(
                    311,
                    callData.replaceFingerprint!!.index!!
                )
            )
            if (callData.replaceFingerprint!!.name != null && callData.replaceFingerprint!!.name!!.isNotEmpty()
            ) {
                actions.add(
                    DeviceAction(
                        314,
                        callData.replaceFingerprint!!.name!!
                    )
                )
            }
        }
        // Renaming needs both an index and a non-empty name, and sends them together in one
        // action.
        if (callData.updateFingerprintName != null && callData.updateFingerprintName!!.index != null) {
            if (callData.updateFingerprintName!!.name != null && callData.updateFingerprintName!!.name!!.isNotEmpty()
            ) {
                actions.add(
                    DeviceAction(
                        314,
                        callData.updateFingerprintName!!.index!!,
                        callData.updateFingerprintName!!.name!!
                    )
                )
            }
        }
        // Deleting all fingerprints wins over deleting one, and a negative single index is
        // ignored.
        if (callData.deleteAllFingerprints) {
            actions.add(
                DeviceAction(
                    312,
                    1
                )
            )
        } else {
            if (callData.deleteFingerprint != null && callData.deleteFingerprint!! >= 0
            ) {
                actions.add(
                    DeviceAction(
                        313,
                        callData.deleteFingerprint!!
                    )
                )
            }
        }
        // The list is requested after any add, replace, rename or delete, so it reflects those
        // changes.
        if (callData.getFingerprintList) {
            actions.add(
                DeviceAction(
                    202,
                    -1
                )
            )
        }
        // Disconnect is last, so it runs after every other action in the list.
        if (disconnect) {
            actions.add(
                DeviceAction(
                    2,
                    1
                )
            )
        }
        return actions
    }

    /**
     * Builds the SwitchBot list. Password, hold time and direction come first, then the motor
     * actions, then the dual-state override, status, password change and disconnect.
     */
    private fun getSwitchBotModuleActions(
        callData: BleLockActionCallV2,
        unlockKey: String?,
        newUnlockKey: String?
    ): List<DeviceAction> {
        val actions: MutableList<DeviceAction> = ArrayList()
        if (unlockKey != null) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.USE_PASSWORD,
                    unlockKey
                )
            )
        }
        if (callData.unlockDuration != null) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.SET_HOLD_TIME,
                    callData.unlockDuration
                )
            )
        }
        if (callData.inverseDirection != null) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.SET_INVERSE_DIRECTION,
                    if (callData.inverseDirection!!) 1 else 0
                )
            )
        }
        // Example: unlock set, or customActionType 0, gives dual state off plus motor action 0.
        // Types 1 and 2 switch dual state on and pass the type to the motor, 3 and 4 pass the type
        // only, and any other value adds no motor action.
        if (callData.unlock || callData.customActionType == 0) {
            actions.add(DeviceAction(SwitchBotActionType.SET_DUALSTATE_MODE, 0))
            actions.add(DeviceAction(SwitchBotActionType.MOTOR_ACTION, 0))
        } else {
            when (callData.customActionType) {
                1, 2 -> {
                    actions.add(DeviceAction(SwitchBotActionType.SET_DUALSTATE_MODE, 1))
                    actions.add(
                        DeviceAction(
                            SwitchBotActionType.MOTOR_ACTION,
                            callData.customActionType
                        )
                    )
                }
                3, 4 -> {
                    actions.add(
                        DeviceAction(
                            SwitchBotActionType.MOTOR_ACTION,
                            callData.customActionType
                        )
                    )
                }
            }
        }
        // Added after the motor actions, so an explicit dualStateMode is the setting left in
        // effect after them.
        if (callData.dualStateMode != null) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.SET_DUALSTATE_MODE,
                    if (callData.dualStateMode!!) 1 else 0
                )
            )
        }
        if (callData.getStatus) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.GET_SETTINGS,
                    -1
                )
            )
        }
        // The password change comes after the motor actions, so they still use the old password.
        if (newUnlockKey != null) {
            actions.add(
                DeviceAction(
                    SwitchBotActionType.CHANGE_PASSWORD,
                    newUnlockKey
                )
            )
        }
        // Added last, after every other SwitchBot action.
        if (callData.disconnect) {
            actions.add(
                DeviceAction(
                    2,
                    1
                )
            )
        }
        return actions
    }

    /**
     * Copies the device's name and MAC, then the module-specific state, into a BleLockInfos. It
     * returns null for a null device, for a module other than the four supported, or when the
     * device has no data. The data is cast to the state class of the given module.
     */
    internal fun parseDeviceData(type: ModuleType?, device: Device?): BleLockInfos? {
        if (device == null) return null
        val tempLockInfos = BleLockInfos()
        tempLockInfos.lockName = device.name
        tempLockInfos.lockId = device.mac
        if (type === ModuleType.PsLock) {
            val psLockData = device.data as PsLockData?
            if (psLockData != null) {
                tempLockInfos.unlocked = psLockData.isUnlocked
                tempLockInfos.batVal = psLockData.batVal
                tempLockInfos.unlockDuration = psLockData.unlockDuration
                // thingLocked is the inverse of door opened. If the door state is unknown, the
                // field is left unset.
                if (psLockData.isDoorOpened != null) {
                    tempLockInfos.thingLocked =
                        !psLockData.isDoorOpened!!
                }
                return tempLockInfos
            }
        } else if (type === ModuleType.Omni) {
            val omniData = device.data as OmniData?
            if (omniData != null) {
                tempLockInfos.authOk = omniData.isAuthOk
                tempLockInfos.unlocked = omniData.isUnlocked
                tempLockInfos.batVal = omniData.batVal
                tempLockInfos.batVoltage = omniData.batVoltage
                tempLockInfos.vendorLockType = omniData.deviceType
                // The error code is copied only when present, converted to Int.
                if (omniData.errorCode != null) {
                    tempLockInfos.errorCode = omniData.errorCode!!.toInt()
                }
                tempLockInfos.autoUnlockOnLowBattery = omniData.autoUnlockOnLowBattery
                tempLockInfos.firmwareVersion = omniData.version
                tempLockInfos.revision = omniData.revision
                tempLockInfos.unlockModeBleOnly = omniData.unlockModeBleOnly
                tempLockInfos.antiTheftModeAuto = omniData.antiTheftModeAuto
                return tempLockInfos
            }
        } else if (type === ModuleType.ViansLock) {
            val viansLockData = device.data as ViansLockData?
            if (viansLockData != null) {
                // A missing battery value is stored as null explicitly; a present one is converted
                // to a byte.
                if (viansLockData.batVal != null) {
                    tempLockInfos.batVal = viansLockData.batVal!!.toByte()
                } else {
                    tempLockInfos.batVal = null
                }
                if (viansLockData.unlocked != null) {
                    tempLockInfos.unlocked = viansLockData.unlocked
                }
                tempLockInfos.pairingMode = viansLockData.pairingMode
                tempLockInfos.errorCode = viansLockData.vendorErrorCode
                // Copies card entries field by field into the call's RfidCardInfo type. A missing
                // list leaves the field unset, while an empty list gives an empty list.
                if (viansLockData.cardList != null) {
                    val cardList = ArrayList<RfidCardInfo>()
                    for (data in viansLockData.cardList!!) {
                        cardList.add(RfidCardInfo(data.index, data.cardNo, data.name, data.state))
                    }
                    tempLockInfos.cardList = cardList
                }
                // History entries keep their timestamp, timestamp text, type and name, in the
                // device's order.
                if (viansLockData.historyEntries != null) {
                    val openedHistory = ArrayList<OpenedHistoryEntry>()
                    for (entry in viansLockData.historyEntries!!) {
                        openedHistory.add(
                            OpenedHistoryEntry(
                                entry.ts,
                                entry.tsStr,
                                entry.entryType,
                                entry.name
                            )
                        )
                    }
                    tempLockInfos.openedHistory = openedHistory
                }
                if (viansLockData.fingerprintLearningStarted != null) {
                    tempLockInfos.learnedFingerprintStarted =
                        viansLockData.fingerprintLearningStarted
                }
                if (viansLockData.addedFingerprintIndex != null) {
                    tempLockInfos.addedFingerprintIndex = viansLockData.addedFingerprintIndex
                }
                // Each fingerprint entry is asserted non-null before its index and name are
                // copied.
                if (viansLockData.fingerprintList != null) {
                    val fingerprintList = ArrayList<SavedFingerprint>()
                    if (viansLockData.fingerprintList != null) {
                        for (entry in viansLockData.fingerprintList!!) {
                            fingerprintList.add(SavedFingerprint(entry!!.index, entry.name))
                        }
                    }
                    tempLockInfos.fingerprintList = fingerprintList
                }
                if (viansLockData.learnedFingerprintCount != null) {
                    tempLockInfos.learnedFingerprintCount = viansLockData.learnedFingerprintCount
                }
                return tempLockInfos
            }
        } else if (type === ModuleType.SwitchBot) {
            val switchBotData = device.data as SwitchBotData?
            if (switchBotData != null) {
                // Battery is copied only when present, converted to a byte. The hold time is
                // reported as unlockDuration.
                if (switchBotData.battery != null) {
                    tempLockInfos.batVal = switchBotData.battery!!.toByte()
                }
                tempLockInfos.firmwareVersion = switchBotData.firmware
                tempLockInfos.timerCount = switchBotData.timerCount
                tempLockInfos.dualStateMode = switchBotData.dualStateMode
                tempLockInfos.inverseDirection = switchBotData.inverseDirection
                tempLockInfos.unlockDuration = switchBotData.holdTime
                return tempLockInfos
            }
        }
        // Reached when the module is not supported or the device has no data; the caller then
        // leaves that device out of the result.
        return null
    }
}
