package com.renrivo.labs.pslocklibrary.PsLockCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.pslocklibrary.PsLockCmd.Enum.PsLockActionType

/**
 * The bytes of a command: an unlock is [0 unlock / 1 lock] + the unlock key, the open time is 2
 * bytes big endian, the others are their text.
 */
class PsLockBleWriteCommand(characteristicUuid: ParcelUuid, data: ByteArray) : PsLockBleCommand(characteristicUuid, data) {
    companion object {
        @JvmStatic
        @Throws(DeviceException::class)
        fun getWriteCommand(action: DeviceAction, actionType: PsLockActionType, cmdId: Int): PsLockBleWriteCommand? {
            val config = PsLockCmdConfig.get(cmdId) ?: return null
            val data = when (actionType.numVal) {
                PsLockActionType.Unlock -> byteArrayOf(if (action.value == 0) 0 else 1) + text(action)
                PsLockActionType.Set_Open_Time -> {
                    val seconds = action.value ?: throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "open time missing")
                    byteArrayOf((seconds shr 8).toByte(), seconds.toByte())
                }
                else -> text(action)
            }
            return PsLockBleWriteCommand(config.characteristicUuid, data)
        }

        private fun text(action: DeviceAction): ByteArray {
            val value = action.stringValue
            if (value.isNullOrEmpty()) {
                throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "value of action ${action.type} missing")
            }
            return value.toByteArray()
        }
    }
}
