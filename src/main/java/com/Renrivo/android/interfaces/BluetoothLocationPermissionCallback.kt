package com.Renrivo.android.interfaces

import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode

/**
 * Gets exactly one result of the combined Bluetooth and location permission request.
 */
fun interface BluetoothLocationPermissionCallback {
    fun onResponse(resultCode: BluetoothLocationPermissionResultCode)
}
