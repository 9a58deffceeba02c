/*
 * Chains Bluetooth checks behind an earlier permission grant and forwards the outcome to the
 * wrapped PermissionCallback. It calls onGranted only when the Bluetooth permission is granted
 * and, if activateBluetooth is set, Bluetooth is switched on; every other outcome calls onDenied.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.interfaces.PermissionCallback

class RequestBluetoothPermissionsCallback(
    private val activity: Activity,
    private val activateBluetooth: Boolean,
    private val callback: PermissionCallback
) : PermissionCallback {
    override fun onGranted() {
        val callback = this.callback
        PermissionManager.checkPermission(
            activity,
            PermissionManager.PERMISSIONS.BLUETOOTH,
            true,
            false,
            true
        ) { bluetoothGranted ->
            if (bluetoothGranted) {
                // Enabling is requested only after the permission is granted, and refusing it
                // reports onDenied just like a denied permission.
                if (activateBluetooth) {
                    BluetoothManager.getInstance().enableBluetoothWithRequest(
                        activity
                    ) { btEnabled ->
                        if (btEnabled) {
                            callback.onGranted()
                        } else {
                            callback.onDenied()
                        }
                    }
                } else {
                    callback.onGranted()
                }
            } else {
                callback.onDenied()
            }
        }
    }

    override fun onDenied() {
        callback.onDenied()
    }

}
