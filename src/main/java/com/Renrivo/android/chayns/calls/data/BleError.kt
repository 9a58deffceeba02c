package com.Renrivo.android.chayns.calls.data

/** Why a BLE search could not run, as told to the page. */
class BleError(
    val locationPermissionsNeeded: Boolean?,
    val bluetoothPermissionsNeeded: Boolean?,
    val activateBluetooth: Boolean?,
    val phoneRestartNeed: Boolean?,
    val errorText: String?
)
