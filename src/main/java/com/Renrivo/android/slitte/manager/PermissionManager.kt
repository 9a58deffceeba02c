package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.interfaces.BluetoothLocationPermissionCallback
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.interfaces.PermissionSuccessCallback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.models.BluetoothLocationPermissionResultCode
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * Asks for runtime permissions and hands the answer to a callback. Each PERMISSIONS entry has its
 * own request code; the activities pass onRequestPermissionsResult and onActivityResult here, and
 * a pending request is answered when its code comes back. Denials are remembered per request code.
 */
object PermissionManager {
    private const val TAG = "PermissionManager"
    private const val PREFS_NAME = "PERMISSION_MANAGER"
    private const val PREF_DENIED_PREFIX = "DENIED_"
    private const val PREF_GEO_NEVER_SHOW_AGAIN = "GEO_NEVER_SHOW_AGAIN"

    /** Result code of the system location settings screen opened by activateLocationWithRequest. */
    const val REQUEST_CODE_LOCATION_SETTINGS = 5251

    enum class PERMISSIONS(val requestCode: Int) {
        CALENDAR(247),
        CAMERA(248),
        CONTACTS(249),
        PHONE(250),
        LOCATION(251),
        SENSORS(252),
        SMS(253),
        STORAGE(254),
        MICROPHONE(255),
        BLUETOOTH(256),
        PHOTO(257),
        CAMERA_SCANNER(258);

        /**
         * The manifest permissions for the running Android version. Empty where the version
         * needs none at runtime (storage from Android 13 on), which counts as granted.
         */
        val permissions: Array<String>
            get() = when (this) {
                CALENDAR -> arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
                CAMERA, CAMERA_SCANNER -> arrayOf(Manifest.permission.CAMERA)
                CONTACTS -> arrayOf(Manifest.permission.READ_CONTACTS)
                PHONE -> arrayOf(Manifest.permission.READ_PHONE_STATE)
                LOCATION -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                SENSORS -> arrayOf(Manifest.permission.BODY_SENSORS)
                SMS -> arrayOf(Manifest.permission.READ_SMS)
                STORAGE -> when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> emptyArray()
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                    else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                MICROPHONE -> arrayOf(Manifest.permission.RECORD_AUDIO)
                BLUETOOTH -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
                } else {
                    arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                }
                PHOTO -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

        @JvmOverloads
        fun hasAllPermissionGranted(context: Context? = SlitteApp.appContext): Boolean {
            context ?: return false
            return permissions.all { isGranted(context, it) }
        }

        @JvmOverloads
        fun hasAtLeastOnePermissionGranted(context: Context? = SlitteApp.appContext): Boolean {
            context ?: return false
            return permissions.isEmpty() || permissions.any { isGranted(context, it) }
        }

        companion object {
            fun fromRequestCode(requestCode: Int): PERMISSIONS? = values().find { it.requestCode == requestCode }
        }
    }

    /** Steps of checkCustomPermission: ASKED when the system dialog is shown, then the answer. */
    enum class PermissionStatus {
        ASKED,
        GRANTED,
        DENIED
    }

    private class PendingRequest(val activity: Activity, val onResult: (granted: Array<String>, denied: Array<String>) -> Unit)

    /** Waiting callbacks per request code; a second request for a code waits for the first. */
    private val pendingRequests = HashMap<Int, MutableList<PendingRequest>>()
    private var pendingLocationSettings: ((Boolean) -> Unit)? = null

    /** Storage permission as the running Android version needs it. */
    @JvmStatic
    fun getStoragePermission(): PERMISSIONS = PERMISSIONS.STORAGE

    val storagePermission: PERMISSIONS
        @JvmName("storagePermissionValue")
        get() = getStoragePermission()

    /**
     * Answers at once when the permission is held, else asks the system and answers with the
     * user's choice. requireAll: every manifest permission of the entry must be granted (else
     * one is enough). activateService: for LOCATION, location services must be on as well (the
     * user is sent to switch them on). openSettingsIfDenied: a refusal the system won't ask
     * again opens the app's settings page. Without an activity a missing permission is false.
     */
    @JvmOverloads
    fun checkPermission(
        activity: Activity?,
        permission: PERMISSIONS,
        requireAll: Boolean = true,
        activateService: Boolean = false,
        openSettingsIfDenied: Boolean = false,
        callback: (Boolean) -> Unit
    ) {
        val afterGrant: () -> Unit = {
            if (activateService && permission == PERMISSIONS.LOCATION && activity != null) {
                activateLocationWithRequest(activity, callback)
            } else {
                callback(true)
            }
        }
        val context = activity ?: SlitteApp.appContext
        if (isHeld(context, permission, requireAll)) {
            afterGrant()
            return
        }
        if (activity == null) {
            callback(false)
            return
        }
        requestPermissions(activity, permission) { granted, denied ->
            val ok = if (requireAll) denied.isEmpty() else granted.isNotEmpty() || permission.permissions.isEmpty()
            if (ok) {
                afterGrant()
            } else {
                if (openSettingsIfDenied && denied.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) {
                    openPhoneSettings(activity, true)
                }
                callback(false)
            }
        }
    }

    /**
     * Like checkPermission, but reports each step: ASKED when the system dialog opens, then
     * GRANTED or DENIED.
     */
    fun checkCustomPermission(activity: Activity?, permission: PERMISSIONS, callback: IValueCallback<PermissionStatus>) {
        val context = activity ?: SlitteApp.appContext
        if (isHeld(context, permission, true)) {
            callback.callback(PermissionStatus.GRANTED)
            return
        }
        if (activity == null) {
            callback.callback(PermissionStatus.DENIED)
            return
        }
        requestPermissions(activity, permission) { _, denied ->
            callback.callback(if (denied.isEmpty()) PermissionStatus.GRANTED else PermissionStatus.DENIED)
        }
        callback.callback(PermissionStatus.ASKED)
    }

    /**
     * Asks for one of the permissions a page may request (call REQUEST_APP_PERMISSION).
     */
    internal fun checkPermissionRequest(activity: Activity, permission: RequestPermissionCall.PERMISSIONS, callback: (Boolean) -> Unit) {
        val own = when (permission) {
            RequestPermissionCall.PERMISSIONS.CALENDAR -> PERMISSIONS.CALENDAR
            RequestPermissionCall.PERMISSIONS.CAMERA -> PERMISSIONS.CAMERA
            RequestPermissionCall.PERMISSIONS.CONTACTS -> PERMISSIONS.CONTACTS
            RequestPermissionCall.PERMISSIONS.LOCATION -> PERMISSIONS.LOCATION
            RequestPermissionCall.PERMISSIONS.PHONE -> PERMISSIONS.PHONE
            RequestPermissionCall.PERMISSIONS.SENSORS -> PERMISSIONS.SENSORS
            RequestPermissionCall.PERMISSIONS.SMS -> PERMISSIONS.SMS
            RequestPermissionCall.PERMISSIONS.STORAGE -> storagePermission
            RequestPermissionCall.PERMISSIONS.MICROPHONE -> PERMISSIONS.MICROPHONE
            RequestPermissionCall.PERMISSIONS.BLUETOOTH -> PERMISSIONS.BLUETOOTH
        }
        checkPermission(activity, own, callback = callback)
    }

    /**
     * Answers without asking: permissionNumber 0 is location (activated: location services on),
     * 1 is Bluetooth (activated: Bluetooth on). Other numbers get no answer.
     */
    fun isPermissionAlreadyGranted(activity: Activity, permissionNumber: Int, callback: (IsPermissionGrantedCall.IsPermissionGrantedCallResponse) -> Unit) {
        when (permissionNumber) {
            IsPermissionGrantedCall.PERMISSIONS.LOCATION.ordinal -> callback(
                IsPermissionGrantedCall.IsPermissionGrantedCallResponse(
                    PERMISSIONS.LOCATION.hasAtLeastOnePermissionGranted(activity),
                    isLocationEnabled(activity)
                )
            )
            IsPermissionGrantedCall.PERMISSIONS.BLUETOOTH.ordinal -> callback(
                IsPermissionGrantedCall.IsPermissionGrantedCallResponse(
                    PERMISSIONS.BLUETOOTH.hasAllPermissionGranted(activity),
                    BluetoothManager.getInstance().isBluetoothEnabled
                )
            )
            else -> Log.w(TAG, "isPermissionAlreadyGranted: unknown permission", LogData().add("permission", permissionNumber))
        }
    }

    /**
     * State of each named permission as GetAccessStateCall.PermissionStatus values: GRANTED,
     * NOT_GRANTED (never refused), SHOULD_NOT_REQUEST (refused before, the system would ask
     * again), CAN_NOT_REQUEST (refused for good), ERROR for an unknown name.
     */
    fun getPermissionStates(activity: Activity, fields: List<String>): HashMap<String, Int> {
        val states = HashMap<String, Int>()
        for (field in fields) {
            val permission = permissionForField(field)
            val status = when {
                permission == null -> GetAccessStateCall.PermissionStatus.ERROR
                permission.hasAllPermissionGranted(activity) -> GetAccessStateCall.PermissionStatus.GRANTED
                !permissionDeniedBefore(activity, permission.requestCode) -> GetAccessStateCall.PermissionStatus.NOT_GRANTED
                permission.permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } ->
                    GetAccessStateCall.PermissionStatus.SHOULD_NOT_REQUEST
                else -> GetAccessStateCall.PermissionStatus.CAN_NOT_REQUEST
            }
            states[field] = status.value
        }
        return states
    }

    private fun permissionForField(field: String): PERMISSIONS? = when (field.lowercase()) {
        "gps", "location" -> PERMISSIONS.LOCATION
        "bluetooth" -> PERMISSIONS.BLUETOOTH
        "camera" -> PERMISSIONS.CAMERA
        "microphone" -> PERMISSIONS.MICROPHONE
        "storage" -> storagePermission
        else -> null
    }

    // region Bluetooth and location

    /**
     * Shows the Bluetooth disclosure (customText replaces its message), then asks for the
     * Bluetooth permission and, with activateBluetooth, to switch Bluetooth on.
     */
    @JvmOverloads
    fun requestBluetoothPermissionsWithResult(
        activity: Activity?,
        activateBluetooth: Boolean = true,
        customText: String? = null,
        callback: PermissionCallback
    ) {
        if (activity == null) {
            callback.onDenied()
            return
        }
        ProminentDisclosureUtil.showBluetoothDialog(
            activity,
            customText,
            RequestBluetoothPermissionsCallback(activity, activateBluetooth, callback)
        )
    }

    /** As requestBluetoothPermissionsWithResult; the callback runs only when all was granted. */
    @JvmOverloads
    fun requestBluetoothPermissions(
        activity: Activity?,
        activateBluetooth: Boolean = true,
        customText: String? = null,
        callback: PermissionSuccessCallback
    ) {
        requestBluetoothPermissionsWithResult(activity, activateBluetooth, customText, object : PermissionCallback {
            override fun onGranted() = callback.onSuccess()
            override fun onDenied() {
                Log.v(TAG, "bluetooth permissions not granted")
            }
        })
    }

    /**
     * Bluetooth first (see requestBluetoothPermissionsWithResult), then the location permission
     * and, with activateLocation, location services. Exactly one result code is sent.
     */
    @JvmOverloads
    fun requestBluetoothAndLocationPermissionsWithResult(
        activity: Activity?,
        activateBluetooth: Boolean = true,
        activateLocation: Boolean = true,
        customText: String? = null,
        callback: BluetoothLocationPermissionCallback
    ) {
        if (activity == null) {
            callback.onResponse(BluetoothLocationPermissionResultCode.BluetoothDeclined)
            return
        }
        val locationStep = RequestBluetoothAndLocationPermissionsCallback(activity, activateLocation, callback)
        requestBluetoothPermissionsWithResult(activity, activateBluetooth, customText, object : PermissionCallback {
            override fun onGranted() {
                // The disclosure just accepted covers location too.
                ProminentDisclosureUtil.saveLocationGranted()
                locationStep.onGranted()
            }

            override fun onDenied() = locationStep.onDenied()
        })
    }

    /** As requestBluetoothAndLocationPermissionsWithResult; the callback runs only on Ok. */
    @JvmOverloads
    fun requestBluetoothAndLocationPermissions(
        activity: Activity?,
        activateBluetooth: Boolean = true,
        activateLocation: Boolean = true,
        customText: String? = null,
        callback: PermissionSuccessCallback
    ) {
        requestBluetoothAndLocationPermissionsWithResult(activity, activateBluetooth, activateLocation, customText) { resultCode ->
            if (resultCode == BluetoothLocationPermissionResultCode.Ok) {
                callback.onSuccess()
            } else {
                Log.v(TAG, "bluetooth/location permissions not granted", LogData().add("resultCode", resultCode.name))
            }
        }
    }

    /**
     * true at once when location services are on; else the system's location settings open and
     * the answer follows when the user comes back.
     */
    fun activateLocationWithRequest(activity: Activity, callback: (Boolean) -> Unit) {
        if (isLocationEnabled(activity)) {
            callback(true)
            return
        }
        try {
            pendingLocationSettings = callback
            activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS)
        } catch (e: ActivityNotFoundException) {
            pendingLocationSettings = null
            Log.w(TAG, e, "no location settings screen")
            callback(false)
        }
    }

    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    // endregion

    /**
     * Opens the system settings: with appSettings the details page of this app (where
     * permissions are granted), else the settings start page.
     */
    fun openPhoneSettings(activity: Activity, appSettings: Boolean) {
        val intent = if (appSettings) {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        } else {
            Intent(Settings.ACTION_SETTINGS)
        }
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, e, "openPhoneSettings failed")
        }
    }

    /** true when a request with this code was refused and not granted since. */
    fun permissionDeniedBefore(activity: Activity?, requestCode: Int): Boolean {
        val context = activity ?: SlitteApp.appContext ?: return false
        return prefs(context).getBoolean(PREF_DENIED_PREFIX + requestCode, false)
    }

    fun isGeoNeverShowAgain(): Boolean {
        val context = SlitteApp.appContext ?: return false
        return prefs(context).getBoolean(PREF_GEO_NEVER_SHOW_AGAIN, false)
    }

    fun setGeoNeverShowAgain(neverShowAgain: Boolean) {
        val context = SlitteApp.appContext ?: return
        prefs(context).edit().putBoolean(PREF_GEO_NEVER_SHOW_AGAIN, neverShowAgain).apply()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val waiting = synchronized(pendingRequests) { pendingRequests.remove(requestCode) } ?: return
        if (waiting.isEmpty()) return
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        // An empty result means the request was interrupted, which counts as refused.
        permissions.forEachIndexed { i, permission ->
            if (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
        }
        if (permissions.isEmpty()) {
            PERMISSIONS.fromRequestCode(requestCode)?.let { denied.addAll(it.permissions) }
        }
        prefs(waiting[0].activity).edit().apply {
            if (denied.isEmpty()) remove(PREF_DENIED_PREFIX + requestCode) else putBoolean(PREF_DENIED_PREFIX + requestCode, true)
        }.apply()
        waiting.forEach { it.onResult(granted.toTypedArray(), denied.toTypedArray()) }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_LOCATION_SETTINGS -> {
                val callback = pendingLocationSettings ?: return
                pendingLocationSettings = null
                callback(SlitteApp.appContext?.let { isLocationEnabled(it) } ?: false)
            }
            BluetoothManager.REQUEST_ENABLE_BLUETOOTH -> BluetoothManager.getInstance().executeNativeBluetoothEnableCallback()
        }
    }

    private fun requestPermissions(activity: Activity, permission: PERMISSIONS, onResult: (Array<String>, Array<String>) -> Unit) {
        val requested = permission.permissions
        if (requested.isEmpty()) {
            onResult(emptyArray(), emptyArray())
            return
        }
        val alreadyAsking = synchronized(pendingRequests) {
            val waiting = pendingRequests.getOrPut(permission.requestCode) { ArrayList() }
            // A request of a closed activity gets no result any more.
            waiting.removeAll { it.activity.isFinishing || it.activity.isDestroyed }
            waiting.add(PendingRequest(activity, onResult))
            waiting.size > 1
        }
        if (alreadyAsking) return
        Log.v(TAG, "requestPermissions", LogData().add("permission", permission.name))
        ActivityCompat.requestPermissions(activity, requested, permission.requestCode)
    }

    private fun isHeld(context: Context?, permission: PERMISSIONS, requireAll: Boolean): Boolean =
        if (requireAll) permission.hasAllPermissionGranted(context) else permission.hasAtLeastOnePermissionGranted(context)

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
