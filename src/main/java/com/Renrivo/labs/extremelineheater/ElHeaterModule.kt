/*
 * Lets the generic device-control framework drive a BLE line heater, through one shared module
 * object built by getInstance. executeCurrentAction turns the current action into a write command,
 * either arms a response timeout or marks the response as already received, and sends the command
 * via bleHandler. Two paths then mark parts of the action as done: the write callback and
 * onCharacteristicChanged, which also feeds incoming notifications into ElHeaterData. Whichever of
 * them sees the action completely finished switches to the next action. Both read the shared
 * currentCmdBundle and report any exception through finishProgress.
 */
package com.renrivo.labs.extremelineheater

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
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleReadCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.ElHeaterBleWriteCommand
import com.renrivo.labs.extremelineheater.ElHeaterCmd.Enum.ElHeaterActionType
import com.renrivo.labs.extremelineheater.ElHeaterState.ElHeaterData

/**
 * The constructor is private, so the module can only be obtained through getInstance.
 */
class ElHeaterModule private constructor(
    deviceControlApp: DeviceControlApp?,
    appSettings: ElHeaterAppSettings?,
    defaultCommandSettings: DeviceCommandSettings?,
) : DeviceControlModule(
    ModuleType.ExtremeLineHeater,
    deviceControlApp,
    appSettings,
    defaultCommandSettings
) {
    private val TAG = BaseUtil.createTag(ElHeaterModule::class.java)

    init {
        BaseUtil.rebuildPrettyGson()
        LogUtil.d(TAG, "ElHeaterModule initialized")
    }

    override fun destroy() {
        super.destroy()
    }

    companion object {
        private var instance: ElHeaterModule? = null

        /**
         * Synchronized so that concurrent first calls build only one module. Later calls ignore
         * their arguments and return the existing instance, so settings passed after the first
         * call have no effect.
         */
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp?,
            appSettings: ElHeaterAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?,
        ): ElHeaterModule? {
            if (instance == null) {
                instance = ElHeaterModule(deviceControlApp, appSettings, defaultCommandSettings)
            }

            return instance
        }
    }

    override fun onAddedScanResult(device: Device?) {

    }

    override fun onCommandFinished(
        command: DeviceCommand?,
        progress: DeviceProgress?,
        e: DeviceException?,
    ) {

    }

    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {

    }

    /**
     * The base handling runs first. Only the CONNECTED state is forwarded as ON_CONNECTION_READY,
     * for the bundle's current bleDevice.
     */
    override fun onConnectionStateChanged(deviceProgress: DeviceProgress) {
        super.onConnectionStateChanged(deviceProgress)
        val progressState = deviceProgress.device.connectionState
        if (progressState == DeviceConnectionState.CONNECTED) {
            onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.bleDevice)
        }
    }

    /**
     * An empty list, so no action is listed as needing online authorization.
     */
    override fun getDefaultOnlineAuthorizationActions(): List<Int> {
        return ArrayList()
    }

    /**
     * Restarts the whole current command from its first action rather than repeating only the
     * failed one; the currentAction argument is not consulted.
     */
    @Throws(DeviceException::class)
    override fun onRetryAction(currentAction: DeviceAction?) {
        currentCmdBundle.command.setFirstAction()
        currentCmdBundle.executeCurrentAction()
    }

    /**
     * A null type is reported as unsupported; any other value is judged by ElHeaterActionType.
     */
    override fun isSupportedActionType(actionType: Int?): Boolean {
        if (actionType == null) return false
        return ElHeaterActionType(actionType).isSupported()
    }

    /**
     * Answers true unconditionally.
     */
    override fun resetDataAfterDeviceDisconnected(): Boolean {
        return true
    }

    /**
     * This is the data type that onCharacteristicChanged casts the device data to.
     */
    override fun getEmptyDeviceData(): DeviceData {
        return ElHeaterData()
    }

    /**
     * Only ON_DEVICE_FOUND in a single-device search does anything: it fills the found device's
     * data from its scan record and MAC.
     */
    override fun onProgressChanged(progressType: ProgressType?, deviceException: DeviceException?) {
        if (progressType == ProgressType.ON_DEVICE_FOUND) {
            //Following call then fully update deviceData of device with scanRecord.

            if (!currentCmdBundle.command.isMultipleDeviceSearch) {
                val device = currentCmdBundle.device
                device.data.updateByScanRecord(device.scanRecord, device.scanRecordObj, device.mac)   //get Device Data via scan result
            }
        }

    }

    /**
     * Accepts every found device; no check is made here beyond the filter that startBleScan passes
     * to the scan.
     */
    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean
    {
        return true
    }

    /**
     * Accepts every scan record without inspecting it.
     */
    override fun verifyScanRecord(
        device: BluetoothDevice?,
        scanRecordObj: ScanRecord?,
        scanRecord: ByteArray?,
    ): Boolean {
        return true
    }

    override fun getNecessaryBleCommandIds(deviceAction: DeviceAction): List<Int> {
        val type = ElHeaterActionType(deviceAction.type)
        return type.getNecessaryBleCommandIds(deviceAction, 0)
    }

    /**
     * Handles each notification: it updates the device data, reports a change, then decides
     * whether the current action has got its response and may move on.
     */
    override fun onCharacteristicChanged(
        hwBleDevice: BleDevice?,
        readCharacteristic: BluetoothGattCharacteristic,
        rawData: ByteArray,
    ) {
        try {
            // An empty notification is dropped before any state changes or progress is reported.
            if (rawData.isEmpty()) return
            val uuidCharacteristic =
                ParcelUuid.fromString(readCharacteristic.uuid.toString())
            val receivedCommand = ElHeaterBleReadCommand(uuidCharacteristic, rawData)
            // If the device data is not ElHeaterData, the cast throws and the generic catch below
            // reports UNHANDLED_EXCEPTION.
            val data = currentCmdBundle.device.data as ElHeaterData

            val dataChanged = data.update(receivedCommand)
            // Rückgabewert: TRUE falls neue Daten eingegangen sind
            if (dataChanged) {
                // The change is reported whether or not an action is running, so unsolicited
                // notifications still reach listeners.
                val onDataChanged = currentCmdBundle.getCurrentProgress(
                    ProgressType.ON_DATA_CHANGED, null
                )
                super.onDataChanged(onDataChanged)
            }
            // Without a current action, the data update above is all that happens.
            val currentAction = currentCmdBundle.command.currentAction ?: return //no response to handle
            val bleAction = ElHeaterActionType(currentAction.type)
            // Sets only the response flags. The action can still be waiting for its write
            // callback, which is why isCompletelyFinished is checked next.
            if (data.checkIfExpectedDataWasSet(currentAction, bleAction, receivedCommand)) {
                currentAction.setActionResponseReceived(true, false)
                currentAction.setExpectedDataWasSet(true)
                LogUtil.v(TAG, "expected data was set!")
            }
            if (!currentAction.isCompletelyFinished) {
                LogUtil.d(TAG, "ElHeater, response received, but not totally finaihed yet.")
                return
            }
            LogUtil.d(TAG, "ElHeater, response received, action completely finished, switchToNextAction...")
            // This path and the write callback in executeCurrentAction both advance the bundle;
            // whichever one finds the action completely finished makes the switch.
            currentCmdBundle.switchToNextAction()
        }
        catch (e:DeviceException ){
            currentCmdBundle.finishProgress(e)
        }
        catch (e:Exception){
            currentCmdBundle.finishProgress(
                DeviceException(
                    ProgressErrorType.UNHANDLED_EXCEPTION, "unhandled exception in onCharacteristicChanged", e))
        }

    }

    /**
     * The scan is limited to the heater's service UUID and is handed the notify characteristics.
     */
    override fun startBleScan(command: DeviceCommand) {
        bleHandler.startScan(
            command.settings,
            ElHeaterBleCommand.serviceUuidDevice,
            true,
            ElHeaterBleReadCommand.notifyCharacteristics
        )
    }

    @Throws(DeviceException::class)
    override fun executeCurrentAction(currentAction: DeviceAction) {
        val command = currentCmdBundle.command
        val btType = ElHeaterActionType(currentAction.type)
        val bleCommandId = currentAction.getCurrentBleCommandId(this)
        // A negative id means there is no BLE command left to send, so the action is skipped
        // instead of written.
        if (bleCommandId < 0) {
            currentCmdBundle.switchToNextAction()
            return
        }
        val bleWriteCommand = ElHeaterBleWriteCommand.getWriteCommand(currentAction, btType)
        // Flags are cleared before sending, so an earlier notification or callback cannot count as
        // this action's completion.
        currentAction.resetFinished()
        currentAction.setExpectedDataWasSet(false)
        // With a response expected, a timeout of actionTimeoutMs is armed. Otherwise both response
        // flags are set up front, so the write callback alone finishes the action.
        if (btType.responseExpected(currentAction, bleCommandId)) {
            val commandTimeoutMs = command.settings.actionTimeoutMs
            currentCmdBundle.activateResponseHandler(commandTimeoutMs)
        } else {
            currentAction.setActionResponseReceived(true, false)
            currentAction.setExpectedDataWasSet(true)
        }
        val hwBleDevice = currentCmdBundle.bleDevice
        val bleActionType: Int = 1
        executeAction(
            bleActionType,
            hwBleDevice,
            (bleWriteCommand as ElHeaterBleCommand
                ),
            CharacteristicActionCallback { _, _, _, _ ->
                try {
                    // ON_ACTION_SENT is reported only for the action's first BLE command, so an
                    // action that sends several commands reports once.
                    if (currentAction.currentBleCommandIndex == 0) {
                        currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                    }
                    // Together with the response flags, this flag decides isCompletelyFinished.
                    currentAction.setActionExecuteCallbackReceived(true)
                    if (currentAction.isCompletelyFinished) {
                        LogUtil.d(TAG, "onCharacteristicAction, action isCompletelyFinished, switch to next action")
                        currentCmdBundle.switchToNextAction()
                    } else {
                        LogUtil.d(TAG, "onCharacteristicAction received, but action not completely finished yet")
                    }
                }catch (e:DeviceException){
                    currentCmdBundle.finishProgress(e)
                }catch (e:Exception){
                    currentCmdBundle.finishProgress(DeviceException(ProgressErrorType.UNHANDLED_EXCEPTION, e))
                }
            }
        )
    }

    /**
     * Fixes the service UUID and takes the timeout from the current command's settings. Its
     * Boolean result is ignored by executeCurrentAction.
     */
    @Throws(DeviceException::class)
    private fun executeAction(
        bleActionType: Int,
        device: BleDevice,
        command: ElHeaterBleCommand,
        characteristicActionCallback: CharacteristicActionCallback?,
    ): Boolean {
        return bleHandler.executeAction(
            bleActionType,
            device,
            ElHeaterBleCommand.serviceUuidDevice,
            command.characteristicUuid,
            command.data,
            currentCmdBundle.command.settings.actionTimeoutMs,
            characteristicActionCallback
        )
    }
}
