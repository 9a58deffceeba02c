package com.renrivo.labs.vianslock.ViansLockCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType
import com.renrivo.labs.vianslock.ViansLockUtil

/**
 * A command to the lock: ASCII, comma separated, the command's name first, then the password and
 * (except when pairing) the key, then its arguments. The lock answers on the notify characteristic
 * with "OK[,fields]" or "ERR,<vendor code>", ended by a newline, in chunks.
 */
class ViansLockBleWriteCommand(characteristicUuid: ParcelUuid, data: ByteArray) : ViansLockBleCommand(characteristicUuid, data) {

    companion object {
        private fun name(type: Int): String? = when (type) {
            ViansLockActionType.UNLOCK -> "OPEN"
            ViansLockActionType.GET_CARD_LIST -> "CARDS"
            ViansLockActionType.GET_OPEN_LOG -> "LOG"
            ViansLockActionType.GET_SAVED_FINGERPRINT_LIST -> "FPLIST"
            ViansLockActionType.SET_NEW_PASSWORD -> "SETPW"
            ViansLockActionType.START_CARD_PAIRING -> "CARDADD"
            ViansLockActionType.DELETE_ALL_CARDS -> "CARDCLR"
            ViansLockActionType.UPDATE_CARD -> "CARDNAME"
            ViansLockActionType.DELETE_CARD -> "CARDDEL"
            ViansLockActionType.SAVE_FINGERPRINT -> "FPADD"
            ViansLockActionType.DELETE_ALL_FINGERPRINTS -> "FPCLR"
            ViansLockActionType.DELETE_FINGERPRINT -> "FPDEL"
            ViansLockActionType.UPDATE_FINGERPRINT_NAME -> "FPNAME"
            else -> null
        }

        /**
         * Null for the actions that send nothing. Throws when the password, key or an argument the
         * command needs is missing.
         */
        @JvmStatic
        @Throws(DeviceException::class)
        fun getWriteCommand(deviceCommand: DeviceCommand, action: DeviceAction, actionType: ViansLockActionType, bundle: DeviceCommandBundle?): ViansLockBleWriteCommand? {
            val parts = ArrayList<String>()
            if (actionType.numVal == ViansLockActionType.ASSEMBLE) {
                parts.add("PAIR")
                parts.add(ViansLockUtil.getPassword(deviceCommand))
                parts.add(ViansLockUtil.getNewPassword(deviceCommand))
                val newKey = ViansLockUtil.getNewKeyValue(deviceCommand)
                if (newKey == null || newKey.length != 24) {
                    throw DeviceException(ProgressErrorType.INVALID_UNLOCK_KEY, "new key is missing or its length is not 24")
                }
                parts.add(newKey)
            } else {
                parts.add(name(actionType.numVal) ?: return null)
                parts.add(ViansLockUtil.getPassword(deviceCommand))
                parts.add(ViansLockUtil.getKey(deviceCommand))
                when (actionType.numVal) {
                    ViansLockActionType.SET_NEW_PASSWORD -> parts.add(ViansLockUtil.getNewPassword(deviceCommand))
                    ViansLockActionType.GET_OPEN_LOG -> parts.add(value(action).toString())
                    ViansLockActionType.DELETE_CARD, ViansLockActionType.DELETE_FINGERPRINT, ViansLockActionType.SAVE_FINGERPRINT -> {
                        ViansLockUtil.validateKeyIndex(action.value)
                        parts.add(action.value.toString())
                    }
                    ViansLockActionType.UPDATE_CARD -> {
                        parts.add(value(action).toString())
                        parts.add(action.stringValue ?: "")
                    }
                    ViansLockActionType.UPDATE_FINGERPRINT_NAME -> {
                        ViansLockUtil.validateKeyIndex(action.value)
                        parts.add(action.value.toString())
                        parts.add(ViansLockUtil.ownPrefixFingerprintName + (action.stringValue ?: "").take(ViansLockUtil.maxLengthFingerprintNameToSet))
                    }
                }
            }
            return ViansLockBleWriteCommand(ViansLockUtil.writeCharacteristicDevice, parts.joinToString(",").toByteArray())
        }

        private fun value(action: DeviceAction): Int =
            action.value ?: throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "value of action ${action.type} is missing")
    }
}
