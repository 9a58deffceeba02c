package com.renrivo.labs.pslocklibrary.PsLockCmd

import android.os.ParcelUuid

/** A notification of the lock; its command is the one its characteristic belongs to. */
class PsLockNotifiedData(characteristicUuid: ParcelUuid, data: ByteArray) : PsLockBleCommand(characteristicUuid, data) {
    val cmdConfig: PsLockCmdConfig? = PsLockCmdConfig.getByCharUuid(characteristicUuid)
    val stateNotifyData: ByteArray get() = data
}
