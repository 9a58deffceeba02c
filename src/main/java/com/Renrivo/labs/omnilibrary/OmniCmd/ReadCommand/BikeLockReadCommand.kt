package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand

import android.os.ParcelUuid

/**
 * A bike lock's state notification: [command type, random byte, flags, battery %, voltage (2
 * bytes)], the bytes after the random one XORed with it. The flags' bits from 0: key verify
 * requested, a key exists on the lock, key verified, key kept, unlocked, unlock only over BLE,
 * anti-theft mode automatic.
 */
class BikeLockReadCommand(val lockType: Byte, characteristicUuid: ParcelUuid, value: ByteArray) : OmniBleReadCommand(characteristicUuid, value) {

    override val decryptedData: ByteArray = value.copyOf().also {
        for (i in 2 until it.size) it[i] = (it[i].toInt() xor it[1].toInt()).toByte()
    }

    private fun flag(bit: Int) = decryptedData.size > 2 && (decryptedData[2].toInt() shr bit) and 1 == 1

    fun isKeyVerify() = flag(0)
    fun isLocalKeyExists() = flag(1)
    fun isKeyVerifyPassedOk() = flag(2)
    fun isKeepKey() = flag(3)
    fun isUnlocked() = flag(4)
    fun isUnlockModeBleOnly() = flag(5)
    fun isAntiTheftModeAuto() = flag(6)
}
