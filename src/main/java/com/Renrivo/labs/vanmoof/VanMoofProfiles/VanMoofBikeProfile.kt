/*
 * Turns a DeviceAction into the BLE read or write command for one bike model, with subclasses
 * supplying each model-specific builder. On the write path, getWriteCommand dispatches on the
 * action type and then pads, encrypts and tags the command in a fixed order. On the read path, the
 * action type is dispatched to a per-value read command, and the notification fallback reuses that
 * command's service and characteristic UUIDs. Unknown action types throw DeviceException with
 * INVALID_PARAMETER. Subclasses also supply scan filters, MTU size, notification setup, passcode
 * length and response parsing.
 */
package com.renrivo.labs.vanmoof.VanMoofProfiles

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.NotificationFallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofCmd.Enum.VanMoofActionType
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleReadCommand
import com.renrivo.labs.vanmoof.VanMoofCmd.VanMoofBleWriteCommand
import com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofBleResponse
import com.renrivo.labs.vanmoof.VanMoofResponse.VanMoofData
import com.renrivo.labs.vanmoof.VanMoofUtil

abstract class VanMoofBikeProfile {

    companion object {
        private val TAG = BaseUtil.createTag(VanMoofBikeProfile::class.java)
    }

    /**
     * The steps run in this order: the payload is padded to 16 bytes, optionally using
     * challengeCode, before encryption. The key index is then appended to the already encrypted
     * data. A null challengeCode is passed through to the padding step unchanged.
     */
    @Throws(DeviceException::class)
    fun getWriteCommand(deviceCommand: DeviceCommand, currentAction: DeviceAction, challengeCode: ByteArray?): VanMoofBleWriteCommand {
        val bleWriteCommand = getWriteCommandInner(deviceCommand, currentAction)
        bleWriteCommand.fillUpTo16BytesAndUseChallengeCodeIfNecessary(challengeCode)
        bleWriteCommand.encryptIfNecessary(deviceCommand)
        bleWriteCommand.appendKeyIndexToEncryptedDataIfNecessary(deviceCommand)
        return bleWriteCommand
    }

    @Throws(DeviceException::class)
    private fun getWriteCommandInner(deviceCommand: DeviceCommand, currentAction: DeviceAction): VanMoofBleWriteCommand {
        // A null type becomes 0, which matches no case, so it ends in the INVALID_PARAMETER
        // exception. For the integer cases, the !! throws NullPointerException when the action has
        // no numeric value.
        when (currentAction.getType() ?: 0) {
            VanMoofActionType.BLE_AUTHORIZE -> return getAuthorizeCommand(deviceCommand)
            VanMoofActionType.LOCK -> return getChangeLockStateCommand(currentAction.getValue()!!)
            VanMoofActionType.LIGHT_MODE -> return getChangeLightModeCommand(currentAction.getValue()!!)
            VanMoofActionType.POWER_LEVEL -> return getChangePowerLevelCommand(currentAction.getValue()!!)
            VanMoofActionType.REGION_TYPE -> return getChangeRegionTypeCommand(currentAction.getValue()!!)
            // Shifting points come from VanMoofUtil rather than from getValue. A null result
            // throws BLE_READ_DATA_ERROR, and validate() runs before the points are logged as JSON
            // or turned into a command.
            VanMoofActionType.SHIFTING_POINTS -> {
                val expectedPoints = VanMoofUtil.getExpectedShiftingPoints(currentAction)
                        ?: throw DeviceException(ProgressErrorType.BLE_READ_DATA_ERROR, "no shifting point status read -> can't change values")
                expectedPoints.validate()
                LogUtil.v(TAG, "updating shifting points to: ${BaseUtil.gson.toJson(expectedPoints)}")
                return getChangeShiftingPointsCommand(expectedPoints)
            }
            VanMoofActionType.SHIFTING_MODE -> return getChangeShiftingModeCommand(currentAction.getValue()!!)
            VanMoofActionType.ALARM_STATE -> return getChangeAlarmStateCommand(currentAction.getValue()!!)
            VanMoofActionType.ALARM_MODE -> return getChangeAlarmModeCommand(currentAction.getValue()!!)
            VanMoofActionType.MODULE_STATE -> return getChangeModuleStateCommand(currentAction.getValue()!!)
            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "getWriteCommand, invalid actiontype: ${currentAction.getType()}")
        }
    }

    /**
     * A null action type throws NullPointerException here instead of reaching the
     * INVALID_PARAMETER branch of the overload.
     */
    fun getReadCommand(currentAction: DeviceAction): VanMoofBleReadCommand {
        return getReadCommand(currentAction.getType()!!)
    }

    /**
     * Covers every settable code plus the read-only 2xx codes. BLE_AUTHORIZE (300) has no read
     * command and throws INVALID_PARAMETER.
     */
    fun getReadCommand(actionType: Int): VanMoofBleReadCommand {
        when (actionType) {
            VanMoofActionType.LOCK -> return getLockStateCommand()
            VanMoofActionType.LIGHT_MODE -> return getLightModeCommand()
            VanMoofActionType.POWER_LEVEL -> return getPowerLevelCommand()
            VanMoofActionType.ALARM_STATE -> return getAlarmStateCommand()
            VanMoofActionType.ALARM_MODE -> return getAlarmModeCommand()
            VanMoofActionType.MODULE_STATE -> return getModuleStateCommand()
            VanMoofActionType.REGION_TYPE -> return getRegionTypeCommand()
            VanMoofActionType.SHIFTING_POINTS -> return getShiftingPointsCommand()
            VanMoofActionType.SHIFTING_MODE -> return getShiftingModeCommand()

            VanMoofActionType.MOTOR_BATTERY_VALUE -> return getMotorBatteryValueCommand()
            VanMoofActionType.MODULE_BATTERY_VALUE -> return getModuleBatteryValueCommand()
            VanMoofActionType.DISTANCE -> return getDistanceCommand()
            VanMoofActionType.BIKE_FIRMWARE_VERSION -> return getBikeFirmwareVersionCommand()
            VanMoofActionType.MOTOR_BATTERY_STATE -> return getMotorBatteryStateCommand()
            VanMoofActionType.MODULE_BATTERY_STATE -> return getModuleBatteryStateCommand()
            VanMoofActionType.MODULE_MODE -> return getModuleModeCommand()
            VanMoofActionType.BELL_BUTTON_STATE -> return getButtonStateCommand()

            else -> throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "getReadCommand, invalid actiontype: $actionType")
        }

    }

    /**
     * Builds the fallback from the service and characteristic UUIDs of the matching read command.
     * It therefore throws for any type getReadCommand rejects, or when either UUID is null.
     */
    fun getNotificationFallback(readActionType: Int): NotificationFallback {
        val bleReadCommand = getReadCommand(readActionType)
        return NotificationFallback(bleReadCommand.serviceUuid!!, bleReadCommand.characteristicUuid!!)
    }

    //region protected methods
    protected abstract fun getAuthorizeCommand(deviceCommand: DeviceCommand): VanMoofBleWriteCommand

    /**
     * Each write builder receives the action's raw integer value unchanged.
     */
    @Throws(DeviceException::class)
    protected abstract fun getChangeAlarmModeCommand(alarmMode: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeAlarmStateCommand(alarmState: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeLightModeCommand(lightMode: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeLockStateCommand(lockState: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeModuleStateCommand(moduleState: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangePowerLevelCommand(powerLevel: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeRegionTypeCommand(regionType: Int): VanMoofBleWriteCommand

    @Throws(DeviceException::class)
    protected abstract fun getChangeShiftingModeCommand(shiftingMode: Int): VanMoofBleWriteCommand

    /**
     * Receives points that have already been fetched and validated in getWriteCommandInner, and
     * takes no raw integer value.
     */
    protected abstract fun getChangeShiftingPointsCommand(points: ShiftingPoints): VanMoofBleWriteCommand

    /**
     * Returns a nullable Int, so callers must handle a null result.
     */
    protected abstract fun translateLightModeBack(receivedLightMode: Int): Int?

    protected abstract fun translatePowerLevelBack(receivedPowerLevel: Int): Int?
    //endregion

    abstract fun updateBikeData(data: VanMoofData, bleResponse: VanMoofBleResponse): Boolean

    //region public methods
    abstract fun getAlarmModeCommand(): VanMoofBleReadCommand

    abstract fun getAlarmStateCommand(): VanMoofBleReadCommand

    abstract fun getBikeFirmwareVersionCommand(): VanMoofBleReadCommand

    abstract fun getBleScanFilterList(): List<BleScanFilter>

    abstract fun getButtonStateCommand(): VanMoofBleReadCommand

    /**
     * No action type dispatches to this read command; callers must request it directly.
     */
    abstract fun getChallengeCodeCommand(): VanMoofBleReadCommand

    abstract fun getDistanceCommand(): VanMoofBleReadCommand

    abstract fun getLightModeCommand(): VanMoofBleReadCommand

    abstract fun getLockStateCommand(): VanMoofBleReadCommand

    abstract fun getModuleBatteryStateCommand(): VanMoofBleReadCommand

    abstract fun getModuleBatteryValueCommand(): VanMoofBleReadCommand

    abstract fun getModuleModeCommand(): VanMoofBleReadCommand

    abstract fun getModuleStateCommand(): VanMoofBleReadCommand

    abstract fun getMotorBatteryStateCommand(): VanMoofBleReadCommand

    abstract fun getMotorBatteryValueCommand(): VanMoofBleReadCommand

    abstract fun getPasscodeLength(): Int

    abstract fun getPowerLevelCommand(): VanMoofBleReadCommand

    abstract fun getRegionTypeCommand(): VanMoofBleReadCommand

    abstract fun getRequestMtuSize(): Int

    abstract fun getSetNotificationDataList(): List<SetNotificationData>

    abstract fun getShiftingModeCommand(): VanMoofBleReadCommand

    abstract fun getShiftingPointsCommand(): VanMoofBleReadCommand

    /**
     * Public, unlike the two protected translate-back methods, and also returns a nullable Int.
     */
    abstract fun translateLockStateBack(receivedLockState: Int): Int?
    //endregion
}
