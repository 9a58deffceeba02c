package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log

/**
 * The phone's Bluetooth radio: whether it is on, and asking the user to switch it on. The answer
 * of the system's enable dialog comes back through the activity's onActivityResult with
 * REQUEST_ENABLE_BLUETOOTH and is handed to executeNativeBluetoothEnableCallback.
 */
class BluetoothManager private constructor() {

    private var enableRequested = false
    private var enableCallback: ((Boolean) -> Unit)? = null

    @Suppress("DEPRECATION")
    private val adapter: BluetoothAdapter?
        get() = BluetoothAdapter.getDefaultAdapter()

    /** false when the phone has no Bluetooth. */
    val isBluetoothEnabled: Boolean
        get() = adapter?.isEnabled == true

    /**
     * Shows the system dialog that asks to switch Bluetooth on. When it is on already, the
     * result is reported at once.
     */
    @SuppressLint("MissingPermission")
    fun enableBluetooth(activity: Activity) {
        enableRequested = true
        if (isBluetoothEnabled || adapter == null) {
            executeNativeBluetoothEnableCallback()
            return
        }
        try {
            activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH)
        } catch (e: Exception) {
            // ActivityNotFoundException, or SecurityException without BLUETOOTH_CONNECT
            Log.w(TAG, e, "enableBluetooth failed")
            executeNativeBluetoothEnableCallback()
        }
    }

    /**
     * As enableBluetooth; callback gets whether Bluetooth is on afterwards.
     */
    fun enableBluetoothWithRequest(activity: Activity, callback: (Boolean) -> Unit) {
        if (isBluetoothEnabled) {
            callback(true)
            return
        }
        enableCallback = callback
        enableBluetooth(activity)
    }

    /**
     * Ends a pending enable request: the waiting callback gets the radio's state and
     * OnBluetoothEnabledCallback is posted. Without a pending request nothing happens, so a
     * second delivery of the same result is ignored.
     */
    fun executeNativeBluetoothEnableCallback() {
        if (!enableRequested) return
        enableRequested = false
        val callback = enableCallback
        enableCallback = null
        callback?.invoke(isBluetoothEnabled)
        EventBus.getInstance().post(OnBluetoothEnabledCallback())
    }

    companion object {
        private const val TAG = "BluetoothManager"

        /** Request code of the system's Bluetooth enable dialog. */
        const val REQUEST_ENABLE_BLUETOOTH = 16

        @Volatile
        private var instance: BluetoothManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): BluetoothManager {
            return instance ?: BluetoothManager().also { instance = it }
        }
    }
}
