package com.renrivo.labs.pslocklibrary.PsLockState

import com.renrivo.labs.deviceControlLibrary.Device
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData

/** The lock's state from its last answer (see PsLockCmdConfig). */
class PsLockData : DeviceData() {
    var isUnlocked: Boolean? = null
        private set
    var isDoorOpened: Boolean? = null
        private set
    var batVal: Byte? = null
        private set
    var unlockDuration: Int? = null
        private set

    override fun update(readCmd: BleReadCommand): Boolean {
        val data = (readCmd as? PsLockNotifiedData)?.data ?: return false
        if (data.size < 6) {
            return false
        }
        val before = listOf(isUnlocked, isDoorOpened, batVal, unlockDuration)
        isUnlocked = data[1].toInt() == 1
        isDoorOpened = data[2].toInt() == 1
        batVal = data[3]
        unlockDuration = ((data[4].toInt() and 0xff) shl 8) or (data[5].toInt() and 0xff)
        return before != listOf(isUnlocked, isDoorOpened, batVal, unlockDuration)
    }

    /** A new name the lock took is the device's name from now on. */
    fun setExpectedResponseValues(device: Device, action: DeviceAction): Boolean {
        if (action.type == PsLockActionType.Set_Name && action.stringValue != null) {
            device.setName(action.stringValue)
            return true
        }
        return false
    }
}
