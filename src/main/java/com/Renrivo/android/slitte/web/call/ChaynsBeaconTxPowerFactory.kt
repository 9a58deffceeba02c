package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall.ProgressType
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall.SetBeaconTxPowerException
import com.Renrivo.android.chayns.calls.action.general.SetBeaconTxPowerCall.SetBeaconTxPowerResult
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.ibeacon.IBeaconCmd.Enum.IBeaconActionType
import com.renrivo.labs.ibeacon.IBeaconState.IBeaconData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType as DeviceProgressType

/**
 * 264: sets a beacon's TX power over the iBeacon module. The beacon is the one with the mac given,
 * else the first whose iBeacon frame carries majorId and minorId within scanDuration ms. The
 * beacon's password is written first, then the power (which the module reads back), then it is
 * disconnected.
 */
class ChaynsBeaconTxPowerFactory(private val devices: ChaynsBleDevicesFactory) {

    private val progressTypes = mapOf(
        DeviceProgressType.ON_AUTHENTICATING to ProgressType.CHECK_AUTH,
        DeviceProgressType.ON_SCAN_STARTED to ProgressType.SEARCHING,
        DeviceProgressType.ON_DEVICE_FOUND to ProgressType.FOUND,
        DeviceProgressType.ON_CONNECTING to ProgressType.CONNECTING,
        DeviceProgressType.ON_CONNECTION_READY to ProgressType.CONNECTED,
        DeviceProgressType.ON_COMMAND_FINISHED to ProgressType.COMMAND_FINISHED,
        DeviceProgressType.ON_COMMAND_ERROR to ProgressType.ERROR,
    )

    fun setBeaconTxPower(callback: (Any?) -> Unit, mac: String?, majorId: Int, minorId: Int, scanDuration: Int, newTxPower: Int) {
        val app = devices.deviceControlAppInstance ?: run {
            callback(SetBeaconTxPowerResult(ProgressType.ERROR, SetBeaconTxPowerException(ProgressErrorType.UNHANDLED_EXCEPTION.numVal, "device control app not available")))
            return
        }
        app.getModule(ModuleType.IBeacon).settings.validateBookingUrl = ""
        val settings = DeviceCommandSettings(15000, if (scanDuration > 0) scanDuration else 10000, 10000, 15000, 5,
            BleScanMode.LOW_LATENCY, BleMatchMode.AGGRESSIVE, 5, false)
        val txPowerActions = arrayOf(DeviceAction(IBeaconActionType.PASSWORD, "000000"), DeviceAction(IBeaconActionType.TX_POWER, newTxPower), DeviceAction(2, 1))
        if (!mac.isNullOrEmpty()) {
            execute(app, mac, settings, txPowerActions, callback)
            return
        }
        var beaconMac: String? = null
        execute(app, null, settings, arrayOf(DeviceAction(0, 0)), callback) { progress ->
            if (beaconMac != null) return@execute false
            val beacon = progress.scanResult?.firstOrNull { (it.data as? IBeaconData)?.let { data -> data.majorId == majorId && data.minorId == minorId } == true }
            when {
                beacon != null -> {
                    beaconMac = beacon.mac
                    callback(SetBeaconTxPowerResult(ProgressType.FOUND))
                    execute(app, beacon.mac, settings, txPowerActions, callback)
                    false
                }
                progress.progressType == DeviceProgressType.ON_COMMAND_FINISHED -> {
                    callback(SetBeaconTxPowerResult(ProgressType.ERROR, SetBeaconTxPowerException(ProgressErrorType.DEVICE_NOT_FOUND.numVal,
                        "no beacon $majorId/$minorId found within ${settings.scanTimeoutMs}ms")))
                    false
                }
                else -> progress.progressType != DeviceProgressType.ON_DEVICE_FOUND
            }
        }
    }

    /** Runs the command; each progress the page can show is answered unless [pass] holds it back. */
    private fun execute(app: DeviceControlApp, mac: String?, settings: DeviceCommandSettings, actions: Array<DeviceAction>,
                        callback: (Any?) -> Unit, pass: (DeviceProgress) -> Boolean = { true }) {
        val booking = DeviceBooking("1", mac, null, LoginManager.getInstance().currentToken, 1L, 2L)
        app.executeCommand(DeviceCommand(ModuleType.IBeacon, booking, settings, actions)) { progress: DeviceProgress? ->
            if (progress == null || !pass(progress)) return@executeCommand
            val type = progressTypes[progress.progressType] ?: return@executeCommand
            val exception = progress.deviceException?.takeIf { type == ProgressType.ERROR }
                ?.let { SetBeaconTxPowerException(it.exceptionType.numVal, it.message ?: it.exceptionType.toString()) }
            callback(SetBeaconTxPowerResult(type, exception))
        }
    }
}
