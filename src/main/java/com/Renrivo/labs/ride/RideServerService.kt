package com.renrivo.labs.ride

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

/** The GATT service the app in the cart serves: apps outside write unlock, power and drive to it. */
object RideServerService {
    @JvmStatic
    fun createRideServerService(): BluetoothGattService =
        BluetoothGattService(UUIDs.bleRideServerService, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            for (uuid in listOf(UUIDs.bleRideChrUnlock, UUIDs.bleRideChrPower, UUIDs.bleRideChrDrive)) {
                addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            }
        }
}
