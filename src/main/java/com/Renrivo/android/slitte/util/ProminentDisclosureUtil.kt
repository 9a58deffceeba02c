/*
 * Shows a prominent disclosure dialog before Bluetooth or exact-location permission requests and
 * records accepted disclosures in private SharedPreferences. The public Bluetooth entry skips the
 * dialog when a grant is stored, then a private overload blocks a second dialog of the same type
 * until resetActivePermissionTypeShown clears the in-memory marker. Both paths end in
 * showProminentDisclosureDialog, which picks a native or web dialog, saves the key on accept when
 * one is given, and answers through PermissionCallback.
 */
package com.Renrivo.android.slitte.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.web.WebDialog
import com.renrivo.javaLogger.Log

object ProminentDisclosureUtil {
    /**
     * savePermissionGranted writes these keys only as true; a missing key reads as false.
     */
    private const val key_bluetoothPermission = "KEY_BLUETOOTH_PERMISSIONS"
    private const val key_locationPermission = "KEY_LOCATION_PERMISSIONS"

    /**
     * A stored grant, or a non-Chayns app, answers onGranted at once with no dialog; a null
     * activity returns without calling the callback at all.
     */
    fun showBluetoothDialog (activity: Activity?, customText: String?, callback: PermissionCallback) {
        if (wasBluetoothProminentDisclosureGranted()) {
            callback.onGranted()
            return
        }
        if (activity == null) {
            return
        }
        showBluetoothDialog(activity, customText, ProminentDisclosurePermissionType.Bluetooth, callback)
    }

    private fun showBluetoothDialog (activity: Activity?, customText: String?, permissionType: ProminentDisclosurePermissionType, callback: PermissionCallback) {
        if (activity == null) {
            return
        }
        // The marker is set before the dialog shows and nothing here clears it on accept or deny,
        // so a later Bluetooth request is dropped, with no callback, until
        // resetActivePermissionTypeShown runs.
        if (activteDialogPermissionType == permissionType) {
            Log.v("ProminentDisclosureUtil", "permission type '$permissionType' already shown")
            return
        }
        Log.v("ProminentDisclosureUtil", "permission type '$permissionType' shown")
        activteDialogPermissionType = permissionType
        // Null or empty custom text falls back to the default Bluetooth message.
        val message = if (customText.isNullOrEmpty()) {
            TextStrings.PermissionDisclosure.bluetoothRequestMessage
        } else {
            customText
        }
        showProminentDisclosureDialog(
            activity,
            message,
            key_bluetoothPermission,
            callback
        )
    }

    fun showExactLocationRequiredDialog (activity: Activity?, callback: PermissionCallback) {
        if (activity == null) {
            return
        }
        // The disclosure shows only while permissionDeniedBefore is false for request code 251;
        // otherwise the callback is granted directly. The null key means acceptance is not stored,
        // so this dialog can appear again on the next call.
        if (!PermissionManager.permissionDeniedBefore(activity, 251)) {
            showProminentDisclosureDialog(
                activity,
                TextStrings.PermissionDisclosure.locationRequestExactRequiredMessage,
                null,
                callback
            )
        } else {
            callback.onGranted()
        }
    }

    private fun showProminentDisclosureDialog(
        activity: Activity,
        message: String,
        prominentDisclosureKey: String?,
        callback: PermissionCallback
    ) {
        // Native dialog when WebDialog cannot load: accept saves the key when present and grants,
        // while skip and dismissal both report onDenied.
        if (!WebDialog.canLoadWebDialog()) {
            NativeDialog.Builder(activity)
                .setMessage(message)
                .addButton(TextStrings.PermissionDisclosure.acceptBtn) {
                    if (prominentDisclosureKey != null) {
                        savePermissionGranted(prominentDisclosureKey)
                    }
                    callback.onGranted()
                }
                .addButton(TextStrings.PermissionDisclosure.skipBtn) {
                    callback.onDenied()
                }
                .setDismissListener {
                    callback.onDenied()
                }
                .build()
                .show()
        } else {
            // Web confirm dialog with an empty title; confirmed follows the same save-then-grant
            // path, anything else denies.
            WebDialogUtil.createConfirmWebDialog(
                activity, "",
                message,
                TextStrings.PermissionDisclosure.acceptBtn,
                TextStrings.PermissionDisclosure.skipBtn,
                false,
                OnConfirmDialogResultCallback { confirmed ->
                    if (confirmed) {
                        if (prominentDisclosureKey != null) {
                            savePermissionGranted(prominentDisclosureKey)
                        }
                        callback.onGranted()
                    } else {
                        callback.onDenied()
                    }
                },
                null
            )
        }
    }

    /**
     * Clears the marker so the next Bluetooth request can show its dialog again.
     */
    fun resetActivePermissionTypeShown() {
        Log.v("ProminentDisclosureUtil", "resetActivePermissionTypeShown()")
        activteDialogPermissionType = null
    }

    fun wasBluetoothProminentDisclosureGranted(): Boolean {
        return wasPermissionGranted(key_bluetoothPermission)
    }

    fun savePermissionGranted(keyName: String) {
        val sharedPref = getSharedPreferences()
        val editor = sharedPref.edit()
        editor.putBoolean(keyName, true)
        editor.apply()
    }

    private fun wasPermissionGranted(keyName: String): Boolean {
        // Outside the Chayns app every disclosure counts as granted, whatever is stored.
        return getSharedPreferences().getBoolean(keyName, false) || !SlitteApp.isChaynsApp
    }

    private fun getSharedPreferences(): SharedPreferences {
        // appContext is force-unwrapped, so a call before it is set throws.
        return SlitteApp.appContext!!.getSharedPreferences("PROMINENT_DISCLOSURE_PERMISSIONS", Context.MODE_PRIVATE)
    }

    fun saveLocationGranted() {
        savePermissionGranted(key_locationPermission)
    }

    fun wasLocationGranted(): Boolean {
        return wasPermissionGranted(key_locationPermission)
    }

    enum class ProminentDisclosurePermissionType {
        Bluetooth
    }

    /**
     * Kept in memory only, so it starts empty with each process and is shared by all callers of
     * this object.
     */
    private var activteDialogPermissionType: ProminentDisclosurePermissionType? = null
}
