package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Checks the location permission and returns whether it is granted.
 *
 * @property showAppInfo Opens the app info if the permission is denied
 * @property askForPermission Asks for the permission if it is not granted
 */
class CheckGeoLocationPermissionCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var showAppInfo = false
    private var askForPermission = false

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(showAppInfo, askForPermission) { granted: Boolean ->
            injectJavascript(callback, CheckGeoLocationPermissionCallResponse(granted))
        }
    }

    private data class CheckGeoLocationPermissionCallResponse(
        val granted: Boolean
    )
}
