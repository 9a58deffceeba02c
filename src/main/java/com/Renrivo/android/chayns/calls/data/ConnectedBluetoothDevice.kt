package com.Renrivo.android.chayns.calls.data

/** The outcome of pairing/connecting a classic Bluetooth device. */
class ConnectedBluetoothDevice(
    val name: String,
    val macAddress: String,
    val isConnected: Boolean
)
