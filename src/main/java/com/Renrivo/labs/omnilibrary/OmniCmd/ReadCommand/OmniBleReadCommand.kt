package com.renrivo.labs.omnilibrary.OmniCmd.ReadCommand

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand

/** A notification of a lock as received and as unmixed. */
abstract class OmniBleReadCommand(val characteristicUuid: ParcelUuid, val encryptedData: ByteArray) : BleReadCommand() {
    abstract val decryptedData: ByteArray
}
