package com.renrivo.labs.omnilibrary.OmniCmd

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.omnilibrary.OmniCmd.Enum.OmniActionType
import com.renrivo.labs.omnilibrary.Util.OmniBikeLockUtil
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil

/**
 * A command to a lock. A cabinet's frame (OmniCabinetUtil) gets the session's random byte at its
 * random index and the communication key at its key index, then is mixed and given its CRC. A bike
 * lock's frame is [command type, random byte, arguments] with the arguments XORed with the byte.
 */
class OmniBleWriteCommand private constructor(val decryptedData: ByteArray, val encryptedData: ByteArray) {

    companion object {
        private fun cabinet(raw: ByteArray): OmniBleWriteCommand {
            if (raw.size > OmniCabinetUtil.keyIndex_cabinet) {
                raw[OmniCabinetUtil.randomNumIndex_cabinet.toInt()] = OmniBikeLockUtil.getRandomNumber()
                raw[OmniCabinetUtil.keyIndex_cabinet.toInt()] = OmniCabinetUtil.getComKey()
            }
            return OmniBleWriteCommand(raw, OmniCabinetUtil.encryption(raw))
        }

        private fun bikeLock(cmdType: Byte, args: ByteArray): OmniBleWriteCommand {
            val random = OmniBikeLockUtil.getRandomNumber()
            val raw = byteArrayOf(cmdType, random) + args
            val mixed = raw.copyOf()
            for (i in 2 until mixed.size) mixed[i] = (mixed[i].toInt() xor random.toInt()).toByte()
            return OmniBleWriteCommand(raw, mixed)
        }

        @JvmStatic
        @Throws(DeviceException::class)
        fun getVerifyingKeyCommand(pw: String, lockType: Byte, newKey: Boolean): OmniBleWriteCommand =
            if (lockType.toInt() == 0) {
                cabinet(OmniCabinetUtil.getVerifyingKeyCommand(pw.toByteArray()))
            } else {
                bikeLock(OmniCabinetUtil.CMD_TYPE__VERIFYING_KEY_COMMAND, byteArrayOf(if (newKey) 1 else 0) + pw.toByteArray())
            }

        /** Null when the lock type is unknown or the action sends nothing. */
        @JvmStatic
        @Throws(DeviceException::class)
        fun getWriteCommand(lockType: Byte?, action: DeviceAction, authPassword: String?, bleCmdId: Int): OmniBleWriteCommand? {
            if (lockType == null) return null
            val value = action.value ?: 0
            if (lockType.toInt() == 0) {
                return when (action.type) {
                    OmniActionType.UNLOCK -> cabinet(OmniCabinetUtil.getUnlockCommand())
                    OmniActionType.GET_STATUS -> cabinet(OmniCabinetUtil.getStatusCommand())
                    OmniActionType.NEW_PW -> cabinet(OmniCabinetUtil.getChangePwCommand(action.stringValue))
                    OmniActionType.AUTO_UNLOCK_ON_LOW_BATTERY -> cabinet(OmniCabinetUtil.getSetLowBatteryUnlockCommand(value == 1))
                    else -> null
                }
            }
            val pw = (authPassword ?: throw DeviceException(ProgressErrorType.AUTH_PW_MISSING)).toByteArray()
            return when (action.type) {
                OmniActionType.UNLOCK -> bikeLock(OmniCabinetUtil.CMD_TYPE__OPENING_INSTRUCTIONS, pw + value.toByte())
                OmniActionType.GET_STATUS -> bikeLock(OmniCabinetUtil.CMD_TYPE__GET_STATUS, pw)
                OmniActionType.NEW_PW -> bikeLock(OmniCabinetUtil.CMD_TYPE__CHANGE_KEY, pw + (action.stringValue ?: "").toByteArray())
                OmniActionType.UNLOCK_MODE_BLE_ONLY -> bikeLock(OmniActionType.CMD_TYPE__UNLOCK_MODE, pw + value.toByte())
                OmniActionType.ANTI_THEFT_MODE_AUTO -> bikeLock(OmniActionType.CMD_TYPE__ANTI_THEFT_MODE, pw + value.toByte())
                else -> null
            }
        }
    }
}
