/*
 * Drives a bike over Bluetooth LE on top of the shared DeviceControlModule command machinery, with
 * one profile object (bikeType) supplying scan filters, commands and notification fallbacks. On
 * connect it reads a challenge code, writes an auth command with it, enables notifications and
 * reports ON_CONNECTION_READY only once both the notification setup callback and the unlocked,
 * light mode and power level values have arrived, in either order. Each later action in
 * currentCmdBundle runs through executeCurrentAction: a module-state read and a wake-up may be
 * inserted first, write actions get a fresh challenge code, and results come back through either
 * the characteristic callback or onCharacteristicChanged. All received bytes go through updateData
 * into the VanMoofData held by the current device, and every action ends by calling
 * switchToNextAction, finishProgress or onError.
 */
package com.renrivo.labs.vanmoof

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DeviceConnectionState
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ActionTimeoutCallback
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
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleCommand
import com.renrivo.labs.vanmoof.VanMoofProfiles.ElectrifiedSX3
import com.renrivo.labs.vanmoof.VanMoofProfiles.VanMoofBikeProfile
import com.renrivo.labs.vanmoof.VanMoofResponse.OnChallengeCodeRefreshed
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData

class VanMoofModule private constructor(
    deviceControlApp: DeviceControlApp,
    appSettings: VanMoofAppSettings?,
    defaultCommandSettings: DeviceCommandSettings?,
) : DeviceControlModule(
    ModuleType.VanMoof,
    deviceControlApp,
    appSettings,
    defaultCommandSettings
) {
    /**
     * Profile in use for every scan, read, write, challenge code and notification fallback in this
     * module; it is fixed to ElectrifiedSX3 and is not replaced anywhere in this class.
     */
    internal var bikeType: ElectrifiedSX3 = ElectrifiedSX3()

    /**
     * reset data after disconnect
     */
    override fun resetDataAfterDeviceDisconnected(): Boolean = true

    /**
     * Returns a new empty list on each call, so no extra online authorization actions are queued
     * for this module.
     */
    override fun getDefaultOnlineAuthorizationActions(): MutableList<Int> {
        return ArrayList()
    }

    /**
     * Supplies the VanMoofData instance that getCurrentVanMoofData later casts device data to; any
     * other DeviceData type there would make that cast throw.
     */
    override fun getEmptyDeviceData(): DeviceData? {
        return VanMoofData()
    }

    /**
     * A retry simply runs the bundle's current action again through the normal
     * executeCurrentAction path, including the wake-up checks and challenge code refresh.
     */
    @Throws(DeviceException::class)
    override fun onRetryAction(currentAction: DeviceAction?) {
        currentCmdBundle.executeCurrentAction()
    }

    /**
     * Every scanned device is accepted here; narrowing happens earlier through the scan filters
     * that the profile returns in startBleScan.
     */
    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean {
        return true
    }

    override fun destroy() {
        super.destroy()
    }

    /**
     * Resets the auth action before scanning so that a previous connection's auth state cannot
     * mark the new connection as ready; the scan uses the profile's filters and requested MTU
     * size.
     */
    override fun startBleScan(command: DeviceCommand?) {
        val filterList = bikeType.getBleScanFilterList()
        currentCmdBundle.defaultAuthAction.resetFinished()
        bleHandler.startScan(command?.settings, filterList, bikeType.getRequestMtuSize(), true)
    }

    /**
     * Runs one action of the current command, possibly after inserting a module-state read or a
     * wake-up action ahead of it. Reads and writes are then sent through executeAction, and the
     * action finishes either here in the characteristic callback or in onCharacteristicChanged
     * when a matching notification arrives.
     */
    @Throws(DeviceException::class)
    override fun executeCurrentAction(currentAction: DeviceAction) {
        val command = currentCmdBundle.command
        val actionType = VanMoofActionType(currentAction.type)
        // Without a command there is nothing to run, and the action is left as it is.
        if (command == null) {
            return
        }

        // action 300 is the auth action, which is already sent on connect
        if (currentAction.type == 300) {
            currentCmdBundle.switchToNextAction()
            return
        }

        // Only write actions need a fresh challenge code, so this flag decides whether
        // refreshChallengeCode reads one from the bike below.
        val isWriteAction = !actionType.isReadAction(currentAction)

        // ---VALIDATE BIKE IS WAKED UP--------------------------------------------------
        if (actionType.isWakeUpRequired(currentAction)) {
            // The module state is read at most once per command: the read action is inserted
            // before the current one and run first, and this action is handled again afterwards
            // with the stored module state available.
            if (!command.wasActionAlreadyExecutedByValue(VanMoofUtil.readModuleStateAction)) {
                LogUtil.v(TAG, "execute check WakeUpBikeAction()")

                executeCheckBikeWakedUpAction()
                return
            }

            // A module state of exactly 0 counts as awake; null or any other value leads to a
            // wake-up attempt.
            val moduleState = getCurrentVanMoofData().moduleState
            if (moduleState != null && moduleState == 0) {
                LogUtil.v(TAG, "bike is already waked up")
            } else {
                // The wake-up is inserted at most once per command, so a bike that still reports a
                // non-zero state afterwards does not cause an endless wake-up loop.
                if (!command.wasActionAlreadyExecutedByValue(VanMoofUtil.wakeUpAction)) {
                    LogUtil.v(TAG, "WAKE UP bike")

                    executeWakeUpBikeAction()
                    return
                } else {
                    // fallback, continue with next action, if wake-up not successful
                    LogUtil.w(TAG, "wake up bike failed, continue with actions (fallback)")
                }
            }
        }

        // ---READ/WRITE--------------------------------------------------
        refreshChallengeCode(isWriteAction, object : OnChallengeCodeRefreshed {
            @Throws(DeviceException::class)
            override fun onCodeRefreshed(challengeCode: ByteArray?) {
                // Writes take the challenge code stored by the refresh just done, not the callback
                // argument, so both read the same VanMoofData field.
                val vanMoofCommand: VanMoofBleCommand =
                    if (isWriteAction) {
                        val writeCommand =
                            bikeType.getWriteCommand(command, currentAction, getCurrentChallengeCode())
                        writeCommand
                    } else {
                        val readCommand = bikeType.getReadCommand(currentAction)
                        readCommand
                    }

                // Clears any finished flags from an earlier run of this action, for example after
                // a retry, before the new response and callback are awaited.
                currentAction.resetFinished()
                val responseExpected = actionType.responseExpected(currentAction, 0)
                if (responseExpected) {
                    // module state action (105) that is not the last action: continue with next action on timeout
                    if (currentAction.type == 105 && !command.isLastAction) {
                        // Using 5000 ms here instead of the command's actionTimeoutMs, together
                        // with a timeout that moves on rather than failing, means a silent
                        // module-state read only delays the command.
                        currentCmdBundle.activateResponseHandler(
                            5000,
                            object : ActionTimeoutCallback {
                                @Throws(DeviceException::class)
                                override fun onActionTimeout() {
                                    currentCmdBundle.switchToNextAction()
                                }
                            })
                    } else {
                        currentCmdBundle.activateResponseHandler(command.settings.actionTimeoutMs)
                    }
                } else {
                    // With no response expected, the response half of the action is marked done up
                    // front, so the write or read callback alone is enough to finish it.
                    currentAction.setActionResponseReceived(true, false)
                }

                // The callback below handles the outcome of the GATT operation; its try/catch
                // turns any exception into finishProgress so the command ends instead of hanging.
                val bleDevice = currentCmdBundle.bleDevice
                executeAction(bleDevice, vanMoofCommand, object : CharacteristicActionCallback {
                    override fun onCharacteristicAction(
                        bleActionType: Int,
                        gatt: BluetoothGatt?,
                        actionCharacteristic: BluetoothGattCharacteristic?,
                        status: Int
                    ) {
                        try {
                            LogUtil.v(
                                TAG,
                                "onCharacteristicAction",
                                LogUtil.createLogData(
                                    "type: " + BleUtil.getBleActionTypeName(bleActionType) + ", characteristic: " + actionCharacteristic?.uuid + ", value: " + BaseUtil.byteArrayToHex(
                                        actionCharacteristic?.value
                                    )
                                )
                            )

                            // The sent progress is reported once per action, on its first BLE
                            // command, even if the action consists of several BLE commands.
                            if (currentAction.currentBleCommandIndex == 0) {
                                // first ble action was successful executed
                                currentCmdBundle.progressCallback(ProgressType.ON_ACTION_SENT, null)
                            }
                            currentAction.setActionExecuteCallbackReceived(true)

                            // Actions that expect no response finish as soon as the GATT operation
                            // is confirmed.
                            if (!responseExpected) {
                                currentCmdBundle.switchToNextAction()
                            } else {
                                // For bleActionType 1 the notification may have arrived before
                                // this callback; onCharacteristicChanged marks the response as
                                // received, so isCompletelyFinished tells which came first.
                                if (bleActionType == 1) {
                                    if (currentAction.isCompletelyFinished) {
                                        LogUtil.v(
                                            TAG,
                                            "vanMoof, onCharacteristicAction() received, action completely finished, switchToNextAction..."
                                        )
                                        currentCmdBundle.switchToNextAction()
                                    } else {
                                        LogUtil.v(
                                            TAG,
                                            "vanMoof, onCharacteristicAction() received, but notify not received yet."
                                        )

                                        // start notification fallback
                                        currentCmdBundle.startNotificationSimulator(
                                            arrayListOf(
                                                bikeType.getNotificationFallback(currentAction.type)
                                            ),
                                            1000,
                                            1500,
                                            3
                                        )
                                    }
                                } else if (bleActionType == 0) {
                                    // For bleActionType 0 the read value arrives in this callback
                                    // rather than as a notification, so it is parsed and stored
                                    // here, using the command's own encryption setting.
                                    val characteristicUuid =
                                        actionCharacteristic?.uuid
                                    val parcelUuid = ParcelUuid(characteristicUuid)
                                    val vanMoofBleResponse =
                                        VanMoofBleResponse(
                                            parcelUuid,
                                            actionCharacteristic?.value,
                                            command,
                                            vanMoofCommand.useEncryption
                                        )
                                    // A value from another characteristic leaves the action
                                    // unfinished; it then ends through the response timeout set up
                                    // above.
                                    if (vanMoofBleResponse.isSameCharacteristic(vanMoofCommand.characteristicUuid.toString())) {
                                        currentAction.setActionResponseReceived(true, false)

                                        updateData(bikeType, vanMoofBleResponse)

                                        LogUtil.v(
                                            TAG,
                                            "read characteristic DONE, switchToNextAction..."
                                        )
                                        currentCmdBundle.switchToNextAction()
                                    } else {
                                        LogUtil.v(
                                            TAG,
                                            "read characteristic not fits to actionType",
                                            LogUtil.createLogData("uuid: " + actionCharacteristic + ", actionType: " + currentAction.type)
                                        )
                                    }
                                }
                            }
                        } catch (e: DeviceException) {
                            // DeviceExceptions keep their own error type, while any other
                            // exception is wrapped as UNHANDLED_EXCEPTION.
                            currentCmdBundle.finishProgress(e)
                        } catch (e: Exception) {
                            currentCmdBundle.finishProgress(
                                (DeviceException(
                                    ProgressErrorType.UNHANDLED_EXCEPTION,
                                    e
                                ))
                            )
                        }
                    }
                }, object : BleErrorCallback {
                    override fun onBleError(
                        type: BleErrorType?,
                        message: String?,
                        e: Exception?
                    ) {
                        // Only read and send errors can be retried: the action is flagged for
                        // another try and, while its try count allows it, control passes to
                        // switchToNextAction with that flag set instead of failing the command.
                        if (type == BleErrorType.BLE_READ_DATA_ERROR || type == BleErrorType.BLE_SEND_DATA_ERROR) {
                            currentAction.setTryAgain(true)
                            if (currentAction.isTryAgainPossible) {
                                LogUtil.w(
                                    TAG,
                                    "onBleError, type: " + type + ", while executing action, TRY AGAIN, tryCount: " + currentAction.tryCount
                                )
                                currentCmdBundle.switchToNextAction()
                                return
                            } else {
                                LogUtil.w(
                                    TAG,
                                    "onBleError, type: " + type + ", while executing action, TRY AGAIN NOT POSSIBLE, tryCount: " + currentAction.tryCount
                                )
                            }
                        }

                        // A failed module-state read that is not the last action is skipped, with
                        // the retry flag cleared so the same action is not tried again.
                        if (currentAction.type == 105 && !command.isLastAction) {
                            LogUtil.w(
                                TAG,
                                "onBleError, module-state action failed, force switch to next action"
                            )
                            currentAction.setTryAgain(false)
                            currentCmdBundle.switchToNextAction()
                            return
                        }

                        LogUtil.w(
                            TAG,
                            "onBleError, not a module state action --> command failed"
                        )
                        // Every other error, and read or send errors with no tries left, fail the
                        // command with the error type parsed from the BLE error type.
                        onError(DeviceException(ProgressErrorType.parse(type), message, e))
                    }
                })
            }
        })
    }

    /**
     * Variant without an error callback, used for the challenge code read, where BLE errors reach
     * no handler in this class.
     */
    @Throws(DeviceException::class)
    private fun executeAction(
        device: BleDevice?,
        command: VanMoofBleCommand,
        characteristicActionCallback: CharacteristicActionCallback
    ): Boolean {
        return executeAction(device, command, characteristicActionCallback, null)
    }

    /**
     * Sends one GATT operation described by the command; a missing payload is sent as an empty
     * array, and the timeout comes from the current command's settings.
     */
    @Throws(DeviceException::class)
    internal fun executeAction(
        device: BleDevice?,
        command: VanMoofBleCommand,
        characteristicActionCallback: CharacteristicActionCallback?,
        bleErrorCallback: BleErrorCallback?
    ): Boolean {
        return bleHandler.executeAction(
            command.bleActionType,
            device,
            command.serviceUuid,
            command.characteristicUuid,
            command.encryptedData ?: ByteArray(0),
            currentCmdBundle.command.settings.actionTimeoutMs,
            characteristicActionCallback,
            bleErrorCallback
        )
    }

    /**
     * check read notification module state to know if bike is already waked up or not
     */
    @Throws(DeviceException::class)
    private fun executeCheckBikeWakedUpAction() {
        // Inserting the read before the current action and then executing the current action runs
        // the module-state read first, keeping the original action queued after it.
        currentCmdBundle.command.insertBeforeCurrentAction(
            DeviceAction(
                VanMoofUtil.readModuleStateAction.type,
                VanMoofUtil.readModuleStateAction.value
            )
        )
        currentCmdBundle.executeCurrentAction()
    }

    /**
     * insert wake up action before the current action and execute it
     */
    @Throws(DeviceException::class)
    private fun executeWakeUpBikeAction() {
        // Works the same way as the module-state check: the wake-up action is inserted ahead and
        // run at once.
        currentCmdBundle.command.insertBeforeCurrentAction(
            DeviceAction(
                VanMoofUtil.wakeUpAction.type,
                VanMoofUtil.wakeUpAction.value
            )
        )
        currentCmdBundle.executeCurrentAction()
    }

    /**
     * Device data is always expected to be VanMoofData, which getEmptyDeviceData provides; the
     * cast throws otherwise.
     */
    private fun getCurrentVanMoofData(): VanMoofData {
        return currentCmdBundle.device.data as VanMoofData
    }

    /**
     * Returns whatever challenge code the last update stored, or null if none has been read yet.
     */
    internal fun getCurrentChallengeCode(): ByteArray? {
        return getCurrentVanMoofData().challengeCode
    }

    protected override fun onCommandFinished(command: DeviceCommand?, progress: DeviceProgress?, e: DeviceException?) {
    }

    override fun onAddedScanResult(device: Device?) {
    }

    override fun onExecuteNextCommand(nextCmdBundle: DeviceCommandBundle?, deviceChanged: Boolean) {
    }

    /**
     * When a booking carries a device id, it is turned into a name prefix for scanning, for
     * example "AA:BB:CC" becomes "AABBCC", and the id field is then cleared.
     */
    override fun onNewCommandEnqueued(cmdBundle: DeviceCommandBundle?) {
        if (cmdBundle != null && cmdBundle.command.booking.hasDeviceId()) {
            // the device id is used as device name prefix
            cmdBundle.command.booking.deviceName = cmdBundle.command.booking.deviceId?.replace(":", "")
            cmdBundle.command.booking.deviceId = null
            cmdBundle.currentDevice.setName(cmdBundle.command.booking.deviceName)
            // deviceId was set to null two lines above, so the mac is assigned null here.
            cmdBundle.currentDevice.mac = cmdBundle.command.booking.deviceId
            cmdBundle.command.booking.setUseDeviceNamePrefix(true)
        }
    }

    /**
     * apply ready connection after all responses received
     */
    override fun onCharacteristicChanged(
        bleDevice: BleDevice,
        readCharacteristic: BluetoothGattCharacteristic,
        rawData: ByteArray
    ) {
        // Handles every notification: the data is always stored, and then it either completes the
        // auth (before auth is finished) or may finish the current action (after auth is
        // finished).
        try {
            // The lock keeps concurrent notifications from updating data and the finished flags at
            // the same time.
            synchronized(syncConnectionChanges) {
                val parcelUuid =
                    ParcelUuid.fromString(readCharacteristic.uuid.toString())
                LogUtil.v(
                    TAG,
                    "onCharacteristicChanged",
                    LogUtil.createLogData(
                        "\n-----------onCharacteristicChanged--------------" + "\nread characteristic: " + readCharacteristic.uuid + "\n(hex): " + BaseUtil.byteArrayToHex(
                            rawData
                        ) + "\n--------------------------------"
                    )
                )
                // Notifications are always decoded with encryption enabled, unlike reads, which
                // follow the command's useEncryption flag.
                val bleResponse =
                    VanMoofBleResponse(parcelUuid, rawData, currentCmdBundle.command, true)
                // Data-changed progress is sent only when the profile reports that stored values
                // were actually updated.
                if (updateData(bikeType, bleResponse)) {
                    super.onDataChanged(currentCmdBundle.getCurrentProgress(ProgressType.ON_DATA_CHANGED, null))
                }
                // ---FINISH CONNECTION-----------------------------------------------------------

                if (currentCmdBundle.defaultAuthAction.isCompletelyFinished) {
                    if (bleResponse.isFinishingAction(
                            currentCmdBundle.command.currentAction,
                            getCurrentVanMoofData()
                        )
                    ) {
                        // Marks the response half; the action finishes only if the characteristic
                        // callback already arrived, otherwise that callback will call
                        // switchToNextAction.
                        currentCmdBundle.command.currentAction.setActionResponseReceived(
                            true,
                            false
                        )
                        if (currentCmdBundle.command.currentAction.isCompletelyFinished) {
                            LogUtil.v(
                                TAG,
                                "expected response received, action completely finished (actionType: " + currentCmdBundle.command.currentAction.type + ", actionValue: " + currentCmdBundle.command.currentAction.value + "), switch to next action..."
                            )
                            currentCmdBundle.switchToNextAction()
                        } else {
                            LogUtil.v(
                                TAG,
                                "expected response received, BUT ACTION CALLBACK NOT RECEIVED YET"
                            )
                        }
                    }
                } else {
                    val vanMoofData = getCurrentVanMoofData()
                    LogUtil.v(TAG,
                        "check characteristic for auth..., unlocked: " + vanMoofData.unlocked + "\nlightMode: " + vanMoofData.lightMode + "\npowerLevel: " + vanMoofData.powerLevel
                    )

                    // Auth counts as successful once all three values have been filled from
                    // notifications; any still null means more notifications are needed.
                    if (vanMoofData.unlocked != null &&
                        vanMoofData.lightMode != null &&
                        vanMoofData.powerLevel != null) {

                        vanMoofData.bleAuthOk = true
                        // Clears the response timeout armed in sendAuthCommandToBike, because the
                        // auth data has arrived.
                        currentCmdBundle.clearResponseTimeout()

                        // all auth data received, connection is ready once the write callback was received too
                        if (currentCmdBundle.defaultAuthAction.setActionResponseReceivedAndCheckCompletelyFinished(true, false)) {
                            LogUtil.v(TAG, "AUTH completely finished, connection is ready!")

                            // Stops the polling fallback that the other path may have started
                            // while waiting for this data.
                            currentCmdBundle.stopNotificationSimulator()
                            onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, bleDevice)
                        } else {
                            LogUtil.v(TAG, "all auth notification received successfully, but writeCallback not received yet...")
                        }
                    }
                }
            }
        } catch (e: DeviceException) {
            currentCmdBundle.finishProgress(e)
        } catch (e: Exception) {
            currentCmdBundle.finishProgress(
                (DeviceException(
                    ProgressErrorType.UNHANDLED_EXCEPTION,
                    "unhandled exception in onCharacteristicChanged",
                    e
                ))
            )
        }
    }

    /**
     * On a found device, in single-device searches only, the bike data is filled from the
     * advertisement scan record before connecting.
     */
    override fun onProgressChanged(progressType: ProgressType?, errorType: DeviceException?) {
        if (progressType == ProgressType.ON_DEVICE_FOUND) {
            if (!currentCmdBundle.command.isMultipleDeviceSearch) {
                // ---VANMOOF SPECIFIC--------------------------------------------------------------
                /**
                 * update scan data
                 */
                val device = currentCmdBundle.device
                device.data.updateByScanRecord(
                    device.scanRecord,
                    device.scanRecordObj,
                    device.mac
                )
            }
        }
    }

    /**
     * Support is decided by VanMoofActionType for the raw action type alone.
     */
    override fun isSupportedActionType(actionType: Int): Boolean {
        return VanMoofActionType(actionType).isSupported()
    }

    /**
     * A null action needs no BLE commands; otherwise the action type supplies the IDs, starting at
     * index 0.
     */
    override fun getNecessaryBleCommandIds(action: DeviceAction?): MutableList<Int> {
        if (action == null) {
            return ArrayList()
        }
        return VanMoofActionType(action.type).getNecessaryBleCommandIds(action, 0)
    }

    /**
     * Returns true only when the response has non-empty decrypted data and the profile reports a
     * change; a null or empty payload leaves the stored data untouched and returns false.
     */
    @Throws(DeviceException::class)
    internal fun updateData(
        bikeProfile: VanMoofBikeProfile,
        bleResponse: VanMoofBleResponse,
    ): Boolean {
        // ---UPDATE DATA --------------------------------------------------------------
        val receivedData: Boolean
        val decryptedData = bleResponse.getDecryptedData()
        if (decryptedData != null && decryptedData.isNotEmpty()) {
            val moduleData = currentCmdBundle.device.data as VanMoofData
            receivedData = bikeProfile.updateBikeData(moduleData, bleResponse)
        } else {
            receivedData = false
        }
        return receivedData
    }

    /**
     * On connect the challenge code is read and the auth command is sent; on disconnect an auth
     * that was sent but not completed fails the command.
     */
    override fun onConnectionStateChanged(deviceProgress: DeviceProgress?) {
        super.onConnectionStateChanged(deviceProgress)

        when (deviceProgress?.device?.connectionState) {
            DeviceConnectionState.CONNECTED -> {
                try {
                    LogUtil.v(TAG, "connected, read challenge code...")
                    // Passing true forces a fresh challenge code read, because the auth write
                    // needs the current code.
                    refreshChallengeCode(true, object : OnChallengeCodeRefreshed {
                        @Throws(DeviceException::class)
                        override fun onCodeRefreshed(challengeCode: ByteArray?) {
                            sendAuthCommandToBike(
                                bikeType,
                                currentCmdBundle.command
                            )
                        }
                    })
                } catch (e: DeviceException) {
                    currentCmdBundle.finishProgress(e)
                } catch (e: Exception) {
                    currentCmdBundle.finishProgress(
                        (DeviceException(
                            ProgressErrorType.UNHANDLED_EXCEPTION, e
                        ))
                    )
                }
            }
            DeviceConnectionState.DISCONNECTED -> {
                try {
                    // Uses the same lock as the auth write, so setIsExecuted and this check cannot
                    // overlap; the exception thrown here is caught below and passed to
                    // finishProgress with BLE_AUTH_FAILED.
                    synchronized(syncBleAuth) {
                        // In any case we have to check if we are disconnected while handling BLE auth
                        if (currentCmdBundle.defaultAuthAction.isExecuted) {
                            if (!currentCmdBundle.defaultAuthAction.isCompletelyFinished) {
                                // Resets the auth action so that a later connection starts the
                                // auth from the beginning.
                                currentCmdBundle.defaultAuthAction.resetFinished()
                                throw DeviceException(ProgressErrorType.BLE_AUTH_FAILED, "ble auth failed.")
                            }
                        }
                    }
                } catch (e: DeviceException) {
                    currentCmdBundle.finishProgress(e)
                } catch (e: Exception) {
                    currentCmdBundle.finishProgress(
                        (DeviceException(
                            ProgressErrorType.UNHANDLED_EXCEPTION,
                            e
                        ))
                    )
                }
            }
            else -> {}
        }
    }

    /**
     * Either returns the cached challenge code right away (doRefresh false) or reads the profile's
     * challenge characteristic, stores it through updateData and passes the stored value on.
     */
    @Throws(DeviceException::class)
    private fun refreshChallengeCode(
        doRefresh: Boolean,
        callback: OnChallengeCodeRefreshed
    ) {
        if (!doRefresh) {
            LogUtil.v(TAG, "refreshChallengeCode not necessary")

            val challengeCodeFromBike = getCurrentChallengeCode()
            callback.onCodeRefreshed(challengeCodeFromBike)
            return
        }

        LogUtil.v(TAG, "refreshChallengeCode...")
        val challengeCodeCommand = bikeType.getChallengeCodeCommand()
        // This read has no error callback, so a BLE error here does not call the callback and the
        // next step waits for a timeout from elsewhere.
        executeAction(
            currentCmdBundle.bleDevice,
            challengeCodeCommand,
            CharacteristicActionCallback { bleActionType, gatt, characteristic, status ->
                try {
                    LogUtil.v(
                        TAG,
                        "read challenge code response, uuid: " + characteristic + ", value: " + BaseUtil.byteArrayToHex(
                            characteristic.value
                        )
                    )

                    val parcelUuid =
                        ParcelUuid.fromString(characteristic?.uuid.toString())
                    // The callback continues the chain only when the response comes from the
                    // challenge characteristic; any other UUID is logged and the chain stops
                    // there.
                    if (challengeCodeCommand.isSameCharacteristic(parcelUuid)) {
                        val bleResponse = VanMoofBleResponse(
                            parcelUuid,
                            characteristic.value,
                            currentCmdBundle.command,
                            challengeCodeCommand.useEncryption
                        )

                        updateData(bikeType, bleResponse)

                        LogUtil.v(
                            TAG,
                            "challengeCode refreshed: " + BaseUtil.byteArrayToHex(getCurrentChallengeCode())
                        )

                        // The stored value is passed on, so if updateData did not store a new
                        // code, the previous one is used.
                        callback.onCodeRefreshed(getCurrentChallengeCode())
                    } else {
                        LogUtil.w(
                            TAG,
                            "read characteristic uuid is unknown, uuid: " + parcelUuid.uuid
                        )
                    }
                } catch (e: DeviceException) {
                    currentCmdBundle.finishProgress(e)
                } catch (e: Exception) {
                    currentCmdBundle.finishProgress(
                        (DeviceException(
                            ProgressErrorType.UNHANDLED_EXCEPTION, e
                        ))
                    )
                }
            })
    }

    /**
     * write the auth command and enable all notifications afterwards
     */
    @Throws(DeviceException::class)
    private fun sendAuthCommandToBike(bikeProfile: VanMoofBikeProfile, deviceCommand: DeviceCommand) {
        // Auth sequence: write the auth command, then enable the profile's notifications, then
        // wait for the auth data in onCharacteristicChanged, with the response timeout re-armed at
        // each step so that each stage gets a full actionTimeoutMs.
        try {
            currentCmdBundle.defaultAuthAction.resetFinished()

            // Action type 300 with value 1 is the auth write, the same type that
            // executeCurrentAction skips later because this method has already sent it.
            val writeCommand = bikeProfile.getWriteCommand(
                deviceCommand,
                DeviceAction(300, 1),
                getCurrentChallengeCode()
            )

            currentCmdBundle.activateResponseHandler(currentCmdBundle.command.settings.actionTimeoutMs)
            LogUtil.v(TAG, "sendAuthCommandToBike...")
            // Holding syncBleAuth while sending keeps the disconnect handler from checking
            // isExecuted before it is set below.
            synchronized(syncBleAuth) {
                // write auth
                val result = executeAction(
                    currentCmdBundle.bleDevice,
                    writeCommand, CharacteristicActionCallback { bleActionType, gatt, characteristic, status ->
                        try {
                            LogUtil.v(
                                TAG,
                                "AUTH write callback, status: " + status + ", characteristic: " + characteristic + ", bleActionType: " + bleActionType
                            ) // set and enable all notifications after we have written characteristic

                            // Notifications are enabled only after the auth write callback, so the
                            // notification setup follows the auth write.
                            val notificationList =
                                bikeProfile.getSetNotificationDataList()

                            currentCmdBundle.clearResponseTimeout()
                            currentCmdBundle.activateResponseHandler(
                                currentCmdBundle.command.settings.actionTimeoutMs
                            )
                            bleHandler.setNotifications(
                                currentCmdBundle.bleDevice, notificationList, currentCmdBundle.command.settings.actionTimeoutMs, true) { actionType, success, gatt, characteristic, status ->
                                currentCmdBundle.clearResponseTimeout()
                                currentCmdBundle.activateResponseHandler(
                                    currentCmdBundle.command.settings.actionTimeoutMs
                                )

                                // A failed notification setup only re-arms the timeout; the
                                // command then fails through the response handler if nothing else
                                // arrives.
                                if (success) {
                                    // Marks the callback half of the auth action; ready is
                                    // reported here only if onCharacteristicChanged has already
                                    // marked the response half.
                                    if (currentCmdBundle.defaultAuthAction.setActionExecuteCallbackReceivedAndCheckCompletelyFinished(true)) {
                                        LogUtil.v(TAG, "all notifications received, isCompletelyFinished -> ON_CONNECTION_READY")
                                        currentCmdBundle.stopNotificationSimulator()
                                        onBleConnectionUpdate(ProgressType.ON_CONNECTION_READY, currentCmdBundle.bleDevice)
                                    } else {
                                        LogUtil.v(
                                            TAG,
                                            "all notifications received, NOT completelyFinished yet (no notify data received yet), start polling fallback"
                                        )

                                        // start notification fallback
                                        currentCmdBundle.startNotificationSimulator(
                                            arrayListOf(
                                                bikeProfile.getNotificationFallback(
                                                    100
                                                ),
                                                bikeProfile.getNotificationFallback(
                                                    101
                                                ),
                                                bikeProfile.getNotificationFallback(
                                                    102
                                                )
                                            ),
                                            1000,
                                            2000,
                                            3)
                                    }
                                }
                            }
                        } catch (e: DeviceException) {
                            currentCmdBundle.finishProgress(e)
                        } catch (e: Exception) {
                            currentCmdBundle.finishProgress(
                                DeviceException(
                                    ProgressErrorType.UNHANDLED_EXCEPTION,
                                    e)
                            )
                        }
                    })
                // isExecuted is set only when the write was handed to the BLE handler, so a
                // disconnect before that point is not reported as an auth failure.
                if (result) {
                    currentCmdBundle.defaultAuthAction.setIsExecuted()
                }
            }
        } catch (e: DeviceException) {
            currentCmdBundle.finishProgress(e)
        } catch (e: Exception) {
            currentCmdBundle.finishProgress(
                (DeviceException(
                    ProgressErrorType.UNHANDLED_EXCEPTION,
                    e)
                ))
        }
    }

    companion object {
        internal val TAG: String = BaseUtil.createTag(VanMoofModule::class.java)
        /**
         * Single shared instance created by getInstance.
         */
        private var vanMoofModule: VanMoofModule? = null

        val versionCode: Int
            get() = 34

        val versionName: String
            get() = "0.3.4"

        /**
         * Synchronized so that concurrent callers get the same instance; arguments passed after
         * the first call are ignored.
         */
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp,
            appSettings: VanMoofAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?,
        ): VanMoofModule {
            if (vanMoofModule == null) {
                vanMoofModule = VanMoofModule(
                    deviceControlApp,
                    appSettings,
                    defaultCommandSettings
                )
            }
            return vanMoofModule!!
        }
    }

    /**
     * Lock for notification handling in onCharacteristicChanged.
     */
    private val syncConnectionChanges = Any()
    /**
     * Lock shared by the auth write and the disconnect check on the auth state.
     */
    private val syncBleAuth = Any()
    init {
        // Registers the Gson adapters once, when the single instance is created.
        VanMoofUtil.registerGsonTypeAdapters()

        LogUtil.v(TAG, "VanMoofModule initialized")
    }
}
