package com.renrivo.labs.ride

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import com.renrivo.loggerInterface.LogData

/** A write to the cart's controller could not be started; holds what the write went through. */
class RideManagerWriteException(
    message: String,
    val gattMotor: BluetoothGatt?,
    val gattBattery: BluetoothGatt?,
    val service: BluetoothGattService?,
    val characteristic: BluetoothGattCharacteristic?,
    val logData: LogData? = null
) : Exception(message)
