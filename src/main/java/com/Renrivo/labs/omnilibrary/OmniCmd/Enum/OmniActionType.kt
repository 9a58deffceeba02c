package com.renrivo.labs.omnilibrary.OmniCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil

/**
 * The locks' action types. 301 only carries the auth password the connection uses. The BLE
 * command id of an action is its command type byte (OmniCabinetUtil's CMD_TYPE__ values).
 */
class OmniActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        const val GET_STATUS = 200
        const val UNLOCK = 300
        const val AUTH_PW = 301
        const val NEW_PW = 302
        const val UNLOCK_MODE_BLE_ONLY = 303
        const val ANTI_THEFT_MODE_AUTO = 304
        const val AUTO_UNLOCK_ON_LOW_BATTERY = 305

        /** Command types of the bike lock's own settings. */
        const val CMD_TYPE__UNLOCK_MODE: Byte = 0x36
        const val CMD_TYPE__ANTI_THEFT_MODE: Byte = 0x37
    }

    private fun cmdType(): Byte? = when (numVal) {
        GET_STATUS -> OmniCabinetUtil.CMD_TYPE__GET_STATUS
        UNLOCK -> OmniCabinetUtil.CMD_TYPE__OPENING_INSTRUCTIONS
        NEW_PW -> OmniCabinetUtil.CMD_TYPE__CHANGE_KEY
        UNLOCK_MODE_BLE_ONLY -> CMD_TYPE__UNLOCK_MODE
        ANTI_THEFT_MODE_AUTO -> CMD_TYPE__ANTI_THEFT_MODE
        AUTO_UNLOCK_ON_LOW_BATTERY -> OmniCabinetUtil.CMD_TYPE__SET_LOW_BATTERY_MODE
        else -> null
    }

    override fun isSupported(): Boolean = super.isSupported() || numVal == AUTH_PW || cmdType() != null

    override fun mustUseStringValue(): Boolean = numVal == AUTH_PW || numVal == NEW_PW

    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> =
        cmdType()?.let { mutableListOf(it.toInt()) } ?: mutableListOf()

    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean =
        super.responseExpected(deviceAction, bleCmdId) && cmdType() != null

    /** Whether a response with this command type answers the action. */
    fun fits(deviceAction: DeviceAction?, cmd: Byte, deviceType: Int): Boolean = cmdType() == cmd
}
