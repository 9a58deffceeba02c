package com.renrivo.labs.pslocklibrary.PsLockCmd

import android.os.ParcelUuid

/**
 * One command of the lock: written to its own characteristic, answered by a notification on the
 * same one. An answer is [result (1 ok, 0 refused), unlocked, door open, battery %, open time s
 * (2 bytes, big endian)].
 */
class PsLockCmdConfig private constructor(val cmdId: Int, val characteristicUuid: ParcelUuid) {

    companion object {
        private val configs = (1..6).map {
            PsLockCmdConfig(it, ParcelUuid.fromString(String.format("5a3b01%02x-7c1e-4f4a-9d2b-1f6e00000000", it)))
        }

        @JvmStatic
        fun get(cmdId: Int): PsLockCmdConfig? = configs.firstOrNull { it.cmdId == cmdId }

        @JvmStatic
        fun getByCharUuid(uuid: ParcelUuid): PsLockCmdConfig? = configs.firstOrNull { it.characteristicUuid == uuid }

        @JvmStatic
        fun getInterestedNotifyCharacteristicUuids(): List<ParcelUuid> = configs.map { it.characteristicUuid }
    }
}
