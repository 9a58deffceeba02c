package com.renrivo.android.utilities.ble

/**
 * Result of BleManager.runPermissionCheck: missingPermissions is empty when all are granted.
 */
interface CheckPermissionResult {
    fun onFinished(allGranted: Boolean, missingPermissions: Array<String>)
}
