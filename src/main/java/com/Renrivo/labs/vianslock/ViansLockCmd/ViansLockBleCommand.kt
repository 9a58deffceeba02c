package com.renrivo.labs.vianslock.ViansLockCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand

/** Bytes written to or received from one of the lock's characteristics. */
abstract class ViansLockBleCommand(val characteristicUuid: ParcelUuid, val data: ByteArray) : BleReadCommand()
