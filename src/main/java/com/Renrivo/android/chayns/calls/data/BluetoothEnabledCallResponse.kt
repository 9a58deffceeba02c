package com.Renrivo.android.chayns.calls.data

/** The Bluetooth adapter's state as told to the page. */
class BluetoothEnabledCallResponse(val enabled: Boolean)
