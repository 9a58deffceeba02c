package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceActionType
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig

/**
 * The lock's action types, each one command (PsLockCmdConfig) with the same number less 299.
 * Changing the name, open time or keys needs the admin mode enabled earlier in the command.
 */
class PsLockActionType(numVal: Int) : DeviceActionType(numVal) {

    companion object {
        /** value 0 unlocks, 1 locks; stringValue is the unlock key */
        const val Unlock = 300
        /** stringValue is the admin key */
        const val Set_Admin_Mode_Enable = 301
        const val Set_Name = 302
        /** value: the open time in seconds */
        const val Set_Open_Time = 303
        const val Set_Admin_Key = 304
        const val Set_Unlock_Key = 305
    }

    private val config: PsLockCmdConfig? = PsLockCmdConfig.get(numVal - 299)

    override fun isSupported(): Boolean = super.isSupported() || config != null

    fun isAdminModeRequired(): Boolean = numVal in Set_Name..Set_Unlock_Key

    override fun mustUseStringValue(): Boolean = numVal != Unlock && numVal != Set_Open_Time

    override fun getFittingBleCommandIds(deviceAction: DeviceAction?, deviceType: Int): MutableList<Int> =
        if (config != null) mutableListOf(config.cmdId) else mutableListOf()

    override fun responseExpected(deviceAction: DeviceAction?, bleCmdId: Int): Boolean =
        super.responseExpected(deviceAction, bleCmdId) && config != null

    fun notifiedDataFitsToOriginalCmd(deviceAction: DeviceAction, cmdId: Int): Boolean = config?.cmdId == cmdId

    /**
     * 0: the lock did what was asked; 1: no answer to this action; 2: the lock answered but did
     * not take the value (its result byte is 0, or an unlock left it locked).
     */
    fun isExpectedResponseReceived(deviceAction: DeviceAction, stateNotifyData: ByteArray?): Int {
        if (stateNotifyData == null || stateNotifyData.isEmpty()) {
            return 1
        }
        if (stateNotifyData[0].toInt() != 1) {
            return 2
        }
        if (numVal == Unlock && stateNotifyData.size > 1 && (stateNotifyData[1].toInt() == 1) != (deviceAction.value == 0)) {
            return 2
        }
        return 0
    }
}
