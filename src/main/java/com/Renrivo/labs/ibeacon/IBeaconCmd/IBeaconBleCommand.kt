package com.renrivo.labs.ibeacon.IBeaconCmd

import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand

/** Bytes read from, notified on or written to one of the beacon's characteristics. */
abstract class IBeaconBleCommand(val characteristicUuid: ParcelUuid, val data: ByteArray?) : BleReadCommand()
