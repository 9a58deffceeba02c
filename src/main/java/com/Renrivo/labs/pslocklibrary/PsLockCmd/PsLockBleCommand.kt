package com.renrivo.labs.pslocklibrary.PsLockCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand

/** Bytes written to or notified on one of the lock's characteristics. */
abstract class PsLockBleCommand(val characteristicUuid: ParcelUuid, val data: ByteArray) : BleReadCommand()
