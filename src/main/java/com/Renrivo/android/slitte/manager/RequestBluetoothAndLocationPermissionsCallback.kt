/*
 * Continues a permission flow once Bluetooth permission was granted: it checks the location
 * permission and, if activateLocation is set, asks for location to be switched on. Each path
 * reports one BluetoothLocationPermissionResultCode to the wrapped callback: BluetoothDeclined on
 * denial, LocationDeclined for a missing permission or refused activation, and Ok otherwise.
 */
package com.Renrivo.android.slitte.manager

import android.app.Activity
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode

class RequestBluetoothAndLocationPermissionsCallback(
    private val activity: Activity,
    private val activateLocation: Boolean,
    private val callback: BluetoothLocationPermissionCallback
) : PermissionCallback {
    override fun onGranted() {
        val callback = this.callback
        PermissionManager.checkPermission(
            activity,
            PermissionManager.PERMISSIONS.LOCATION,
            true
        ) { locationGranted ->
            if (locationGranted) {
                // Activation is requested only after the location permission is granted; without
                // activateLocation the permission alone yields Ok.
                if (activateLocation) {
                    PermissionManager.activateLocationWithRequest(
                        activity
                    ) { locationActivated ->
                        if (locationActivated) {
                            callback.onResponse(BluetoothLocationPermissionResultCode.Ok)
                        } else {
                            callback.onResponse(
                                BluetoothLocationPermissionResultCode.LocationDeclined
                            )
                        }
                    }
                } else {
                    callback.onResponse(BluetoothLocationPermissionResultCode.Ok)
                }
            } else {
                callback.onResponse(BluetoothLocationPermissionResultCode.LocationDeclined)
            }
        }
    }

    override fun onDenied() {
        callback.onResponse(BluetoothLocationPermissionResultCode.BluetoothDeclined)
    }

}
