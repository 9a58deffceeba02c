/*
 * Plugs SwitchBot devices into the shared device control framework as a single module created
 * lazily through getInstance. Scanning uses the SwitchBot service UUID and notify characteristics.
 * Each action of the current command bundle becomes a BLE write, and incoming notifications update
 * the device's SwitchBotData. Both the notification handler and the write callback check
 * isCompletelyFinished, and either one may move the bundle to its next action. Change-config
 * actions may first pull the current settings by inserting a GET_SETTINGS action ahead of
 * themselves.
 */
package com.renrivo.labs.switchbot

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanRecord
import android.os.ParcelUuid

import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceControlApp
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotActionType
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotBleCommand
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotBleReadCommand
import com.renrivo.labs.switchbot.switchBotCmd.SwitchBotBleWriteCommand
import com.renrivo.labs.switchbot.switchBotState.SwitchBotData
import com.renrivo.labs.switchbot.util.Extensions

class SwitchBotModule : DeviceControlModule {

    private val TAG = BaseUtil.createTag(SwitchBotModule::class.java)

    override fun destroy() {
        super.destroy()
    }

    /**
     * An empty list, so this module names no action types for online authorization by default.
     */
    override fun getDefaultOnlineAuthorizationActions(): List<Int> {
        return ArrayList()
    }

    override fun isSupportedActionType(actionType: Int?): Boolean {
        // A missing action type is never supported; any other value is judged by
        // SwitchBotActionType.
        if (actionType == null)
            return false
        val switchBotActionType = SwitchBotActionType(actionType)
        return switchBotActionType.isSupported()
    }

    override fun getEmptyDeviceData(): DeviceData {
        return SwitchBotData()
    }

    override fun onAddedScanResult(device: Device?) {}

    /**
     * Accepts every scan record without inspecting it.
     */
    override fun verifyScanRecord(device: BluetoothDevice?, scanRecordObj: ScanRecord?, scanRecord: ByteArray?): Boolean {
        return true
    }

    /**
     * Accepts every found device without further checks.
     */
    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean {
        return true
    }

    override fun onProgressChanged(progressType: ProgressType?, deviceException: DeviceException?) {

        // Only ON_DEVICE_FOUND is handled; every other progress type is ignored here.
        if (progressType == ProgressType.ON_DEVICE_FOUND)
        {
            // not for multiple device search
            if (!currentCmdBundle.command.isMultipleDeviceSearch)
            {
                // update switchBot data with new scan record values
                currentCmdBundle.device.run {
                    // Merges the raw and parsed scan record of the found device into its data,
                    // keyed by its MAC, for single-device searches only.
                    data.updateByScanRecord(scanRecord, scanRecordObj, mac)
                }
            }
        }

    }

    /**
     * Intentionally does nothing when the next command starts.
     */
    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {

    }

    override fun onConnectionStateChanged(deviceProgress: DeviceProgress) {

        // The base class handles the state change first; this module only adds the
        // connection-ready step.
        super.onConnectionStateChanged(deviceProgress)

        // Once the device reports CONNECTED, the bundle's BLE device is announced with
        // ON_CONNECTION_READY.
        if (deviceProgress.device.connectionState == DeviceConnectionState.CONNECTED) {
            val connectedDevice = currentCmdBundle.bleDevice
            onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, connectedDevice)
        }
    }

    override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, e: DeviceException?) {
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction): List<Int> {
        // Delegates to the action type, always passing 0 as the second argument.
        return SwitchBotActionType(deviceAction.type).getNecessaryBleCommandIds(deviceAction, 0)
    }

    override fun onCharacteristicChanged(hwBleDevice: BleDevice?, readCharacteristic: BluetoothGattCharacteristic, rawData: ByteArray) {

        try {

            // An empty notification is dropped before any parsing, so it changes neither the data
            // nor the action state.
            if (rawData.isEmpty())
                return

            // Converts the characteristic UUID to a ParcelUuid through its string form.
            val characteristicUuid = ParcelUuid.fromString(readCharacteristic.uuid.toString())
            val switchBotBleReadCommand = SwitchBotBleReadCommand(characteristicUuid, rawData)

            // set the received data
            val switchBotData = currentCmdBundle.device.data as SwitchBotData

            // current Action
            val currentAction = currentCmdBundle.command.currentAction
            // update reports whether stored values changed, and listeners get ON_DATA_CHANGED only
            // in that case.
            val dataChanged = switchBotData.update(currentCmdBundle.command, currentAction, switchBotBleReadCommand)

            if (dataChanged) {
                super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null))
            }

            // check if the current expected data was set now
            val currentSwitchBotActionType = SwitchBotActionType(currentAction.type)
            // When this notification carries the data the current action waits for, the action is
            // marked as having its response and expected data. The write callback can then finish
            // it.
            if (switchBotData.checkIfExpectedDataWasSet(currentAction, currentSwitchBotActionType, switchBotBleReadCommand)) {
                currentAction.setActionResponseReceived(true, false)
                currentAction.expectedDataWasSet = true
                LogUtil.v(TAG, "expected data was set!")
            }

            // The write callback performs the same check, so whichever handler finds the action
            // completely finished switches to the next action.
            if (currentAction.isCompletelyFinished) {
                LogUtil.d(TAG, "SwitchBot, response received, action completely finished, switchToNextAction...")
                currentCmdBundle.switchToNextAction()
            } else {
                LogUtil.d(TAG, "SwitchBot, response received, but not totally finaihed yet.")
            }

        } catch (e: DeviceException) {
            // Any failure ends the bundle's progress instead of leaving the action waiting.
            // Non-device exceptions are wrapped as UNHANDLED_EXCEPTION.
            currentCmdBundle.finishProgress(e)
        } catch (e: java.lang.Exception) {
            currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e))
        }
    }

    override fun startBleScan(command: DeviceCommand) {
        // Requests discovery as well as the scan, and subscribes to SwitchBot's notify
        // characteristics so onCharacteristicChanged receives their data.
        bleHandler.startScan(
            deviceCommandSettings = command.settings,
            deviceServiceUuid = SwitchBotBleCommand.serviceUuidDevice,
            startDiscovery = true,
            BleCharLists = SwitchBotBleReadCommand.notifyCharacteristics)
    }

    @Throws(DeviceException::class)
    override fun executeCurrentAction(currentAction: DeviceAction)
    {
        val command = currentCmdBundle.command
        val currentActionType = SwitchBotActionType(currentAction.type)
        val currentActionBleCommandId = currentAction.getCurrentBleCommandId(this)

        // A negative BLE command id means this action has nothing to send, so it is skipped.
        if (currentActionBleCommandId < 0) {
            currentCmdBundle.switchToNextAction()
            return
        }

        val switchBotData = currentSwitchBotData

        // The config pre-check applies only to write actions; read actions go straight to building
        // their command.
        if (!currentActionType.isReadAction(currentAction)) {

            // special handling for change commands, which need the current configuration
            if (currentActionType.isChangeConfigCommand()) {

                // A change-config action that already ran in this command is skipped instead of
                // being sent twice.
                if (with(Extensions) { command.wasChangeConfigAlreadyExecuted() }) {
                    LogUtil.v(TAG, "change config command was already executed -> switchToNextAction")
                    currentCmdBundle.switchToNextAction()
                    return
                } else if ((switchBotData == null || !switchBotData.hasAllConfigData()) && !command.wasActionAlreadyExecuted(SwitchBotActionType.GET_SETTINGS, -1)) {
                    LogUtil.v(TAG, "change config command, request current settings first")
                    // we need the current settings first -> so insert GET_SETTINGS action before this action
                    command.insertBeforeCurrentAction(DeviceAction(SwitchBotActionType.GET_SETTINGS, -1))
                    // The current action is now the inserted GET_SETTINGS; this action runs again
                    // after it.
                    currentCmdBundle.executeCurrentAction()
                    return
                }
            }
        }

        // Builds the write from the command, the action and the current data, which may be null.
        val writeCommand = SwitchBotBleWriteCommand.getWriteCommand(command, currentAction, switchBotData)

        // if no write command is given, dont send any data
        if (writeCommand == null)
        {
            currentCmdBundle.switchToNextAction()
            return
        }

        // Clears the finished and expected-data state before sending, so flags left from an
        // earlier attempt cannot finish this action early.
        currentAction.resetFinished()
        currentAction.expectedDataWasSet = false

        // does this action have a "action response" to wait for? If yes, activate response handler
        if (currentActionType.responseExpected(currentAction, currentActionBleCommandId)) {
            currentCmdBundle.activateResponseHandler(command.settings.actionTimeoutMs)
        } else {
            // no response expected, set response received directly, because we want to wait for the action-execut callback
            currentAction.setActionResponseReceived(true, false)
            currentAction.expectedDataWasSet = true
        }

        // Marked executed before the write is sent, so the change-config and GET_SETTINGS checks
        // see it on later passes.
        currentAction.setIsExecuted()

        val bleDevice = currentCmdBundle.bleDevice
        executeAction(1, bleDevice, writeCommand,
                CharacteristicActionCallback { actionType, gatt, characteristic, status ->
            try {

                // ON_ACTION_SENT is reported only for the first BLE command of the action, index
                // 0, so an action with several commands reports it once.
                if (currentAction.currentBleCommandIndex == 0) {
                    currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                }

                // Set before the finish check, so this callback can complete an action whose
                // response already arrived.
                currentAction.actionExecuteCallbackReceived = true

                if (currentAction.isCompletelyFinished) {
                    LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action")
                    currentCmdBundle.switchToNextAction()
                } else {
                    LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet")
                }
            } catch (e: DeviceException) {
                currentCmdBundle.finishProgress(e)
            } catch (e: java.lang.Exception) {
                currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
            }
        })
    }

    @Throws(DeviceException::class)
    override fun onRetryAction(currentAction: DeviceAction?) {
            // A retry restarts the whole command from its first action, not only the given action.
            currentCmdBundle.command.setFirstAction() // set to first action
            currentCmdBundle.executeCurrentAction()
    }

    @Throws(DeviceException::class)
    private fun executeAction(bleActionType: Int, device: BleDevice, command: SwitchBotBleCommand, characteristicActionCallback: CharacteristicActionCallback): Boolean {
        // Sends the write to the SwitchBot service using the command's characteristic and data,
        // with the command's action timeout.
        return bleHandler.executeAction(bleActionType, device, SwitchBotBleCommand.serviceUuidDevice,
                command.characteristicUuid, command.data, currentCmdBundle.command.settings.actionTimeoutMs, characteristicActionCallback)
    }

    override fun resetDataAfterDeviceDisconnected(): Boolean {
        return true
    }

    /**
     * Null data stays null; data of any other type fails the cast.
     */
    private val currentSwitchBotData: SwitchBotData?
        get() = currentCmdBundle.device.data as SwitchBotData?

    companion object {
        // Holds the one module instance that getInstance hands out.
        private var instance: SwitchBotModule? = null

        val versionCode: Int
            get() = 5

        val versionName: String
            get() = "0.0.5"

        // Synchronized so concurrent first calls create only one instance. Later calls return that
        // instance and ignore their arguments.
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp?,
            appSettings: SwitchBotAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?): SwitchBotModule? {
            if (instance == null) {
                instance = SwitchBotModule(deviceControlApp, appSettings, defaultCommandSettings)
            }
            return instance
        }
    }

    /**
     * Private, so getInstance is the only way to create the module.
     */
    private constructor(
            deviceControlApp: DeviceControlApp?,
            appSettings: SwitchBotAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?) : super(ModuleType.SwitchBot, deviceControlApp, appSettings, defaultCommandSettings) {

        BaseUtil.rebuildPrettyGson()
        LogUtil.d(TAG, "SwitchBotModule initialized")
    }

}
