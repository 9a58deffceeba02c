package com.Renrivo.android.slitte.models

/**
 * Outcome of the combined request: Bluetooth is asked first, so a Bluetooth refusal ends it
 * before location is asked.
 */
enum class BluetoothLocationPermissionResultCode {
    Ok,
    BluetoothDeclined,
    LocationDeclined
}
