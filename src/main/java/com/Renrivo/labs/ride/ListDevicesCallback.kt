package com.renrivo.labs.ride

import android.bluetooth.BluetoothDevice

interface ListDevicesCallback {
    fun onResult(device: BluetoothDevice)
    fun onError(message: String)
}
