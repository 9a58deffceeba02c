/*
 * Builds the BLE payload for one action of a device command, using CmdDefinition for the bytes and
 * targeting the write characteristic. The password comes from the USE_PASSWORD action of the same
 * command, so every branch that produces a payload needs that action to carry a non-empty string.
 * Both config actions produce one shared config message that holds dual-state mode and inverse
 * direction together. Each of them therefore fills in the other setting from the command or from
 * the last known device data. A null result means there is nothing to write for this action.
 */
package com.renrivo.labs.switchbot.switchBotCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.switchbot.SwitchBotModule
import com.renrivo.labs.switchbot.switchBotState.SwitchBotData
import com.renrivo.labs.switchbot.util.CmdDefinition
import com.renrivo.labs.switchbot.util.Extensions.getStringValueOfActionType
import com.renrivo.labs.switchbot.util.Extensions.getValueOfActionType
import com.renrivo.labs.switchbot.util.Extensions.translateToBoolean

class SwitchBotBleWriteCommand(characteristicUuid: ParcelUuid, rawData: ByteArray) : SwitchBotBleCommand(characteristicUuid,rawData) {
    companion object {
        private val TAG = BaseUtil.createTag(SwitchBotModule::class.java)
        val writeCharacteristicDevice: ParcelUuid = ParcelUuid.fromString("cba20002-224d-11e6-9fb8-0002a5d5c51b")

        /**
         * Returns null in three cases: for USE_PASSWORD, or when the requested dual-state or
         * inverse setting already equals the value in currentData; unknown types throw
         * ACTION_NOT_SUPPORTED.
         */
        fun getWriteCommand(deviceCommand: DeviceCommand, currentAction: DeviceAction, currentData: SwitchBotData?): SwitchBotBleWriteCommand? {
            val rawData = when (currentAction.type) {
                SwitchBotActionType.GET_SETTINGS -> {
                    val password = getPassword(deviceCommand)
                    CmdDefinition.getSettingsCmd(password)
                }
                SwitchBotActionType.SET_DUALSTATE_MODE -> {
                    val newDualStateMode = currentAction.value ?: throw Exception("no dualStateMode provided in setDualStateMode action")
                    // With no currentData the safe call yields null, which never equals a Boolean,
                    // so the config message is always built.
                    if(currentData?.dualStateMode == translateToBoolean(newDualStateMode)) {
                        LogUtil.v(TAG, "getWriteCommand, dualStateMode is already set, switchToNextAction")
                        return null
                    }

                    val password = getPassword(deviceCommand)
                    // The config message must also repeat the inverse direction; a
                    // SET_INVERSE_DIRECTION action in the same command takes precedence over the
                    // stored value.
                    val inverseDirection = getInverseDirectionValue(deviceCommand, currentData)
                    CmdDefinition.getSetConfigCmd(password, translateToBoolean(newDualStateMode), inverseDirection)
                }
                SwitchBotActionType.SET_INVERSE_DIRECTION -> {
                    val newInverseDirection = currentAction.value ?: throw Exception("no inverseDirection provided in setInverseDirection action")
                    if(currentData?.inverseDirection == translateToBoolean(newInverseDirection)) {
                        LogUtil.v(TAG, "getWriteCommand, inverseDirection is already set, switchToNextAction")
                        return null
                    }

                    val password = getPassword(deviceCommand)
                    val dualStateMode = getDualStateModeValue(deviceCommand, currentData)
                    CmdDefinition.getSetConfigCmd(password, dualStateMode, translateToBoolean(newInverseDirection))
                }
                SwitchBotActionType.MOTOR_ACTION -> {
                    val password = getPassword(deviceCommand)
                    // The action value is passed through unchanged as the motor operation.
                    CmdDefinition.getExecuteMotorActionCmd(password, currentAction.value)
                }
                SwitchBotActionType.CHANGE_PASSWORD -> {
                    val password = getPassword(deviceCommand)
                    val newPassword = currentAction.stringValue
                    // A null string and an empty string are both rejected before any bytes are
                    // built.
                    if (newPassword.isNullOrEmpty()) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "missing new password")
                    }
                    CmdDefinition.getChangePasswordCmd(password, newPassword)
                }
                SwitchBotActionType.SET_HOLD_TIME -> {
                    val password = getPassword(deviceCommand)
                    val holdTime = currentAction.value
                    if(holdTime == null) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no holdTime provided")
                    }
                    CmdDefinition.getSetHoldTimeCmd(password, holdTime)
                }
                // This action only supplies the password that getPassword reads for the other
                // actions, so it has no payload of its own.
                SwitchBotActionType.USE_PASSWORD -> return null
                else -> {
                    throw DeviceException(ProgressErrorType.ACTION_NOT_SUPPORTED, "switchBot, action ${currentAction.type} is not supported")
                }
            }

            return SwitchBotBleWriteCommand(writeCharacteristicDevice, rawData)
        }

        /**
         * Looks up the string value of the command's USE_PASSWORD action and throws
         * INVALID_PARAMETER when it is absent or empty.
         */
        private fun getPassword(deviceCommand: DeviceCommand): String {
            val password = deviceCommand.getStringValueOfActionType(SwitchBotActionType.USE_PASSWORD)
            if (password.isNullOrEmpty()) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "missing password")
            }
            return password
        }

        /**
         * The value comes from the command first, then from currentData; if both are missing it
         * throws a plain Exception instead of a DeviceException.
         */
        private fun getInverseDirectionValue(deviceCommand: DeviceCommand, currentData: SwitchBotData?): Boolean {
            val value = deviceCommand.getValueOfActionType(SwitchBotActionType.SET_INVERSE_DIRECTION)
            return if (value != null) {
                translateToBoolean(value)
            } else {
                currentData?.inverseDirection ?: throw Exception("no inverseDirection provided to set for config")
            }
        }

        private fun getDualStateModeValue(deviceCommand: DeviceCommand, currentData: SwitchBotData?): Boolean {
            val value = deviceCommand.getValueOfActionType(SwitchBotActionType.SET_DUALSTATE_MODE)
            return when {
                value != null -> translateToBoolean(value)
                // The null check in the previous condition makes the !! here unable to fail.
                currentData?.dualStateMode != null -> currentData.dualStateMode!!
                else -> throw Exception("no mode provided to set for config")
            }
        }
    }
}
