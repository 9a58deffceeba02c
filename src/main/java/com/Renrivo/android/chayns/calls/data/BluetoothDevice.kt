package com.Renrivo.android.chayns.calls.data

/** A classic Bluetooth device as reported to a page. */
class BluetoothDevice(
    val name: String?,
    val macAddress: String?,
    val UUIDS: List<String>?,
    val type: Int,
    val paired: Boolean,
    val connected: Boolean
)
