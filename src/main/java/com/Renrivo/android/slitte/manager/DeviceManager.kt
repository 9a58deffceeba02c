package com.Renrivo.android.slitte.manager

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.nfc.NfcAdapter
import androidx.core.location.LocationManagerCompat
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall.DeviceStatus

/**
 * States of the phone's radios and services, by the field names a page asks for ("gps",
 * "bluetooth", "nfc").
 */
object DeviceManager {

    /** One GetAccessStateCall.DeviceStatus value per field; unknown names give ERROR. */
    fun checkDeviceStates(context: Context, fields: List<String>): HashMap<String, Int> {
        val states = HashMap<String, Int>()
        for (field in fields) {
            states[field] = getDeviceState(context, field).value
        }
        return states
    }

    fun getDeviceState(context: Context, field: String): DeviceStatus {
        return try {
            when (field.lowercase()) {
                "gps", "location" -> {
                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
                    when {
                        locationManager == null -> DeviceStatus.NOT_AVAILABLE
                        LocationManagerCompat.isLocationEnabled(locationManager) -> DeviceStatus.ENABLED
                        else -> DeviceStatus.DISABLED
                    }
                }
                "bluetooth" -> when {
                    !context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) -> DeviceStatus.NOT_AVAILABLE
                    !PermissionManager.PERMISSIONS.BLUETOOTH.hasAllPermissionGranted(context) -> DeviceStatus.NO_PERMISSION
                    BluetoothManager.getInstance().isBluetoothEnabled -> DeviceStatus.ENABLED
                    else -> DeviceStatus.DISABLED
                }
                "nfc" -> {
                    val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
                    when {
                        nfcAdapter == null -> DeviceStatus.NOT_AVAILABLE
                        nfcAdapter.isEnabled -> DeviceStatus.ENABLED
                        else -> DeviceStatus.DISABLED
                    }
                }
                else -> DeviceStatus.ERROR
            }
        } catch (e: Exception) {
            DeviceStatus.ERROR
        }
    }
}
