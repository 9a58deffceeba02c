package com.renrivo.labs.vianslock.ViansLockCmd

import android.os.ParcelUuid

/** A chunk the lock notified; the chunks together make one response (see ViansLockData). */
class ViansLockReadCommand(characteristicUuid: ParcelUuid, data: ByteArray) : ViansLockBleCommand(characteristicUuid, data)
