package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand

import android.os.ParcelUuid
import com.renrivo.labs.omnilibrary.Util.OmniCabinetUtil

/**
 * A cabinet's answer, framed like its commands (OmniCabinetUtil): [A3 A4, length, random + 50,
 * key, command type, data..., CRC], mixed from the key index on with the random byte.
 */
class CabinetBleReadCommand(characteristicUuid: ParcelUuid, value: ByteArray) : OmniBleReadCommand(characteristicUuid, value) {

    override val decryptedData: ByteArray = value.copyOf().also {
        if (it.size > OmniCabinetUtil.keyIndex_cabinet) {
            val key = (it[OmniCabinetUtil.randomNumIndex_cabinet.toInt()] - 50).toByte()
            it[OmniCabinetUtil.randomNumIndex_cabinet.toInt()] = key
            for (i in OmniCabinetUtil.keyIndex_cabinet.toInt() until it.size - 1) it[i] = (it[i].toInt() xor key.toInt()).toByte()
        }
    }

    val cmd: Byte = if (decryptedData.size > 5) decryptedData[5] else 0

    val data: ByteArray = if (decryptedData.size > 7) decryptedData.copyOfRange(6, decryptedData.size - 1) else ByteArray(0)

    fun isErrorCommand() = cmd == OmniCabinetUtil.CMD_TYPE__ERROR
    fun isVerifingKeyCommand() = cmd == OmniCabinetUtil.CMD_TYPE__VERIFYING_KEY_COMMAND
    fun isOpeningInstructionCommand() = cmd == OmniCabinetUtil.CMD_TYPE__OPENING_INSTRUCTIONS
    fun isGetStatusCommand() = cmd == OmniCabinetUtil.CMD_TYPE__GET_STATUS
    fun isChangePasswordCommand() = cmd == OmniCabinetUtil.CMD_TYPE__CHANGE_KEY
    fun isSetLowBatteryUnlockMode() = cmd == OmniCabinetUtil.CMD_TYPE__SET_LOW_BATTERY_MODE
}
