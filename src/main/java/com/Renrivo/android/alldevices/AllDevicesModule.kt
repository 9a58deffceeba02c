/*
 * Defines the device-control module for ModuleType.AllDevices, with one shared instance that the
 * first getInstance call creates. Action support and the BLE command ids an action needs both come
 * from AllDevicesActionType. Scans run through the inherited bleHandler, and onCommandFinished
 * feeds empty scan results into the app-wide not-found counter. Most connection, data and progress
 * hooks are left empty or return fixed values.
 */
package com.renrivo.android.alldevices

import android.bluetooth.BluetoothGattCharacteristic
import com.renrivo.android.alldevices.AllDevicesCMD.AllDevicesState.AllDevicesData
import com.renrivo.android.alldevices.AllDevicesCMD.Enum.AllDevicesActionType
import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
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

class AllDevicesModule private constructor(
    deviceControlApp: DeviceControlApp?,
    appSettings: AllDevicesAppSettings?,
    defaultCommandSettings: DeviceCommandSettings?
) :
    DeviceControlModule(
        ModuleType.AllDevices,
        deviceControlApp,
        appSettings,
        defaultCommandSettings
    ) {
    /**
     * Support is decided by wrapping the raw int in AllDevicesActionType, and this class adds no
     * rule of its own.
     */
    override fun isSupportedActionType(actionType: Int): Boolean {
        return AllDevicesActionType(actionType).isSupported()
    }

    /**
     * Each call makes a new AllDevicesData, so callers receive an empty record that they can fill.
     */
    override fun getEmptyDeviceData(): DeviceData = AllDevicesData()

    override fun getNecessaryBleCommandIds(
        deviceAction: DeviceAction
    ): List<Int> {
        // Ids are resolved by the action type built from the action's int type, with a fixed 0
        // passed as the second argument.
        return AllDevicesActionType(
            deviceAction.type
        ).getNecessaryBleCommandIds(deviceAction, 0)
    }

    /**
     * Each call returns a new empty list, so this module requests no online authorization actions
     * by default.
     */
    override fun getDefaultOnlineAuthorizationActions(): MutableList<Int> = ArrayList()

    override fun startBleScan(command: DeviceCommand) {
        val scanSettings = command.settings
        // The flag is set on the settings object the command holds, before that same object is
        // handed to startScan.
        scanSettings.setRefreshFoundDevices(false)
        bleHandler.startScan(
            scanSettings,
            null, false, null
        )
    }

    /**
     * Moving on to the next command bundle needs no work here, whether or not the device changed.
     */
    override fun onExecuteNextCommand(
        nextCmdBundle: DeviceCommandBundle?,
        deviceChanged: Boolean
    ) {
    }

    override fun executeCurrentAction(currentAction: DeviceAction) {}
    /**
     * Every scanned device is accepted, a null one included.
     */
    override fun verifyDeviceFound(bleDevice: BleDevice?): Boolean {
        return true
    }

    override fun onAddedScanResult(device: Device?) {}
    /**
     * Returns true without resetting any data.
     */
    override fun resetDataAfterDeviceDisconnected(): Boolean {
        return true
    }

    /**
     * Characteristic notifications are ignored by this module.
     */
    override fun onCharacteristicChanged(
        hwBleDevice: BleDevice?,
        readCharacteristic: BluetoothGattCharacteristic,
        rawData: ByteArray
    ) {
    }

    override fun onProgressChanged(
        progressType: ProgressType?,
        deviceException: DeviceException?
    ) {
    }

    /**
     * Only the empty-result case does anything; a non-empty scan result passes through with
     * nothing done. Any Exception thrown inside is logged and swallowed, so it does not reach the
     * caller.
     */
    override fun onCommandFinished(
        command: DeviceCommand?, progress: DeviceProgress?, deviceException: DeviceException?
    ) {
        try {
            val scanResult = progress?.scanResult
            if (scanResult == null || scanResult.isEmpty()) {
                // An empty result from a bundle whose scan never started is only logged and is not
                // counted as a miss.
                if (!currentCmdBundle.isBleScanWasStarted) {
                    LogUtil.v(
                        TAG,
                        "no ble device found, but ble scan was not started"
                    )
                    return
                }

                // Only count a miss when the command finished or the device was not found
                if (progress?.progressType != ProgressType.ON_COMMAND_FINISHED &&
                    progress?.deviceException?.exceptionType != ProgressErrorType.DEVICE_NOT_FOUND
                ) {
                    return
                }

                // A miss raises the counter only while location is enabled; with location off the
                // same case is only logged.
                if (BaseUtil.isLocationEnabled(context)) {
                    // When no app instance exists yet, the count is skipped but the warning is
                    // still logged.
                    val app: DeviceControlApp? = DeviceControlApp.getInstanceIfExists()
                    app?.increaseBleDevicesNotFound()
                    LogUtil.w(TAG, deviceException, "no ble device found")
                } else {
                    LogUtil.w(
                        TAG,
                        deviceException, "no ble device found (location is disabled)"
                    )
                }
            }
        } catch (ex: Exception) {
            LogUtil.w(TAG, ex, "error in onCommandFinished()")
        }
    }

    companion object {
        private val TAG = BaseUtil.createTag(
            AllDevicesModule::class.java
        )
        /**
         * Read and written only inside the synchronized getInstance.
         */
        private var instance: AllDevicesModule? = null

        /**
         * Synchronized on the companion, so concurrent first calls create a single module. The
         * arguments are used only on the first call; later calls return the existing instance and
         * ignore them.
         */
        @Synchronized
        fun getInstance(
            deviceControlApp: DeviceControlApp?,
            appSettings: AllDevicesAppSettings?,
            defaultCommandSettings: DeviceCommandSettings?
        ): AllDevicesModule? {
            if (instance == null) {
                instance =
                    AllDevicesModule(
                        deviceControlApp, appSettings, defaultCommandSettings
                    )
            }
            return instance
        }
    }
}
