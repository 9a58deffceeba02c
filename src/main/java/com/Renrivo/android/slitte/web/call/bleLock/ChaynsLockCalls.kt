package com.Renrivo.android.slitte.web.call.bleLock

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult.BleLockException
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActions
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockBooking
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockSettings
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall.PsLockActionResult
import com.Renrivo.android.chayns.calls.action.general.PsLockActionCall.PsLockActionStateResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsViansLockAssembleFactory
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
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType
import com.renrivo.labs.pslocklibrary.PsLockState.PsLockData

/**
 * The page's lock calls as the devices factory registers them: 260 and 267 go to their factories,
 * 252 (a lock action with the keys the page holds) and 232 (a PsLock action) run here on the
 * Omni and PsLock modules.
 */
class ChaynsLockCalls(private val devices: ChaynsBleDevicesFactory) {

    private val bleLockFactoryV2 = ChaynsBleLockFactoryV2(devices)
    private val viansLockAssembleFactory = ChaynsViansLockAssembleFactory(devices)

    fun sendBleLockActionV2(call: BleLockActionCallV2, callback: (Any?) -> Unit) =
        bleLockFactoryV2.sendBleLockAction(call, Callback { callback(it) })

    fun assembleLock(call: AssembleViansLockCall, callback: (Any?) -> Unit) =
        viansLockAssembleFactory.assembleLock(call, Callback { callback(it) })

    /**
     * 252: booking.lockType is the lock's device type as the lock backend names it (0-2 Omni, 3
     * PsLock). Each progress step the page can show is answered.
     */
    fun sendBleLockAction(settings: BleLockSettings?, booking: BleLockBooking, actions: BleLockActions, callback: (Any?) -> Unit) {
        val moduleType = when (booking.lockType) {
            ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_CABINET_LOCK, ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_BICYCLE_CABLE_LOCK,
            ChaynsBleLockFactoryV2.DEVICE_TYPE__OMNI_BICYCLE_FRAME_LOCK -> ModuleType.Omni
            ChaynsBleLockFactoryV2.DEVICE_TYPE__PSLOCK -> ModuleType.PsLock
            else -> null
        }
        val app = devices.deviceControlAppInstance
        if (moduleType == null || app == null) {
            callback(BleLockActionResult(null, null, BleLockActionResult.ProgressType.ERROR,
                BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, "invalid device type.")))
            return
        }
        val list = ArrayList<DeviceAction>()
        if (moduleType == ModuleType.PsLock) {
            actions.unlock?.let { list.add(DeviceAction(PsLockActionType.Unlock, if (it) 0 else 1, actions.bleAuthPassword)) }
            actions.bleAdminKey?.let { list.add(DeviceAction(PsLockActionType.Set_Admin_Mode_Enable, it)) }
            actions.newBleName?.let { list.add(DeviceAction(PsLockActionType.Set_Name, it)) }
            actions.newUnlockTime?.let { list.add(DeviceAction(PsLockActionType.Set_Open_Time, it)) }
            actions.newBleAdminKey?.let { list.add(DeviceAction(PsLockActionType.Set_Admin_Key, it)) }
            actions.newBleAuthPassword?.let { list.add(DeviceAction(PsLockActionType.Set_Unlock_Key, it)) }
        } else {
            actions.bleAuthPassword?.let { list.add(DeviceAction(301, it)) }
            actions.setAutoUnlockOnLowBattery?.let { list.add(DeviceAction(305, if (it) 1 else 0)) }
            if (actions.unlock == true) list.add(DeviceAction(300, 0))
            actions.newBleAuthPassword?.let { list.add(DeviceAction(302, it)) }
            if (actions.requestStatus == true) list.add(DeviceAction(200, -1))
        }
        if (actions.disconnect == true) list.add(DeviceAction(2, 1))
        app.getModule(moduleType).settings.validateBookingUrl = settings?.validateBookingUrl ?: ""
        val commandSettings = DeviceCommandSettings(
            settings?.onlineAuthTimeoutMs ?: 15000, settings?.scanTimeoutMs ?: 10000, settings?.connectTimeoutMs ?: 10000,
            settings?.actionTimeoutMs ?: 15000, settings?.actionPauseMs ?: 5,
            BleScanMode.values().firstOrNull { it.numVal == settings?.scanMode } ?: BleScanMode.LOW_LATENCY,
            settings?.matchMode?.let { BleMatchMode.values().getOrNull(it) } ?: BleMatchMode.AGGRESSIVE,
            settings?.maxCommandQueueSize ?: 5, settings?.forceAuthRequest ?: false
        )
        val deviceBooking = DeviceBooking(booking.id ?: "1", booking.lockId, booking.lockName, LoginManager.getInstance().currentToken,
            booking.beginTimestampMs, booking.endTimestampMs)
        app.executeCommand(DeviceCommand(moduleType, deviceBooking, commandSettings, list.toTypedArray())) { progress: DeviceProgress? ->
            val type = progress?.progressType?.let { bleLockProgress[it] } ?: return@executeCommand
            val exception = progress.deviceException?.takeIf { type == BleLockActionResult.ProgressType.ERROR }
                ?.let { BleLockException(it.exceptionType.numVal, it.message ?: it.exceptionType.toString()) }
            val infos = bleLockFactoryV2.parseDeviceData(progress.moduleType, progress.device)
            val connected = progress.device?.connectionState.let { it == DeviceConnectionState.CONNECTED || it == DeviceConnectionState.CONNECTION_READY }
            callback(BleLockActionResult(infos?.let { arrayListOf(it) }, connected, type, exception))
        }
    }

    /**
     * 232: unlocks (or locks) the named PsLock with the unlock key given and, in admin mode, changes
     * its name, open time and keys. lockException is false while nothing failed.
     */
    fun sendPsLockAction(booking: PsLockActionCall.PsLockBooking, lockActions: PsLockActionCall.PsLockActions, callback: (Any?) -> Unit) {
        val app = devices.deviceControlAppInstance ?: run {
            callback(PsLockActionResult(0, null,
                BleLockException(ProgressErrorType.INVALID_PARAMETER.numVal, "invalid device type.")))
            return
        }
        val list = ArrayList<DeviceAction>()
        lockActions.unlock?.let { list.add(DeviceAction(PsLockActionType.Unlock, if (it) 0 else 1, lockActions.unlockKey)) }
        lockActions.adminSettings?.let { admin ->
            admin.adminKey?.let { list.add(DeviceAction(PsLockActionType.Set_Admin_Mode_Enable, it)) }
            admin.newName?.let { list.add(DeviceAction(PsLockActionType.Set_Name, it)) }
            admin.newOpenTime?.let { list.add(DeviceAction(PsLockActionType.Set_Open_Time, it)) }
            admin.newAdminKey?.let { list.add(DeviceAction(PsLockActionType.Set_Admin_Key, it)) }
            admin.newUnlockKey?.let { list.add(DeviceAction(PsLockActionType.Set_Unlock_Key, it)) }
        }
        val sdk = lockActions.initSdk
        app.getModule(ModuleType.PsLock).settings.validateBookingUrl = sdk?.validateBookingUrl ?: ""
        val commandSettings = DeviceCommandSettings(
            sdk?.authenticationTimeoutMs ?: 15000, sdk?.scanTimeoutMs ?: 10000, sdk?.connectTimeoutMs ?: 10000,
            sdk?.actionTimeoutMs ?: 15000, sdk?.actionPauseMs ?: 5,
            BleScanMode.values().firstOrNull { it.numVal == sdk?.scanMode } ?: BleScanMode.LOW_LATENCY,
            sdk?.matchMode?.let { BleMatchMode.values().getOrNull(it) } ?: BleMatchMode.AGGRESSIVE,
            sdk?.maxCommandQueueSize ?: 5, sdk?.forceAuthentication ?: false
        )
        val deviceBooking = DeviceBooking("1", null, booking.lockName, LoginManager.getInstance().currentToken,
            booking.beginTimestampMs, booking.endTimestampMs)
        app.executeCommand(DeviceCommand(ModuleType.PsLock, deviceBooking, commandSettings, list.toTypedArray())) { progress: DeviceProgress? ->
            val state = when (progress?.progressType) {
                ProgressType.ON_SCAN_STARTED -> PsLockActionResult.State.SEARCHING.value
                ProgressType.ON_DEVICE_FOUND -> PsLockActionResult.State.FOUND.value
                ProgressType.ON_CONNECTING -> PsLockActionResult.State.CONNECTING.value
                ProgressType.ON_CONNECTION_READY -> PsLockActionResult.State.CONNECTED.value
                ProgressType.ON_COMMAND_FINISHED -> PsLockActionResult.State.COMMAND_EXCECUTED.value
                ProgressType.ON_COMMAND_ERROR -> 0
                else -> return@executeCommand
            }
            val data = progress.device?.data as? PsLockData
            val infos = data?.isUnlocked?.let { unlocked ->
                arrayListOf(PsLockActionStateResult(progress.device.name ?: booking.lockName ?: "", data.isDoorOpened != true, !unlocked,
                    data.batVal ?: 0, data.unlockDuration ?: 0))
            }
            val exception: Any = progress.deviceException?.let { BleLockException(it.exceptionType.numVal, it.message ?: it.exceptionType.toString()) } ?: false
            callback(PsLockActionResult(state, infos, exception))
        }
    }

    private val bleLockProgress = mapOf(
        ProgressType.ON_SCAN_STARTED to BleLockActionResult.ProgressType.SEARCHING,
        ProgressType.ON_DEVICE_FOUND to BleLockActionResult.ProgressType.FOUND,
        ProgressType.ON_CONNECTING to BleLockActionResult.ProgressType.CONNECTING,
        ProgressType.ON_CONNECTION_READY to BleLockActionResult.ProgressType.CONNECTED,
        ProgressType.ON_COMMAND_FINISHED to BleLockActionResult.ProgressType.COMMAND_EXECUTED,
        ProgressType.ON_COMMAND_ERROR to BleLockActionResult.ProgressType.ERROR,
    )
}
