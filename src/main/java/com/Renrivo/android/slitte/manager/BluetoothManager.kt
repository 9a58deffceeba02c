package com.Renrivo.android.slitte.manager

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.ble.Constants
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log

/**
 * The phone's Bluetooth radio: whether it is on, and asking the user to switch it on. The answer
 * of the system's enable dialog comes back through the activity's onActivityResult with
 * REQUEST_ENABLE_BLUETOOTH and is handed to executeNativeBluetoothEnableCallback.
 */
class BluetoothManager private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private var statusReceiver: BroadcastReceiver? = null
    private var statusPoll: Runnable? = null
    private var scanCallback: ScanCallback? = null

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

    /**
     * Tells the state at once. With getStatusChange every switch on or off is told as well, and
     * with ongoing the state is told again every interval ms. A new call replaces the watching of
     * the one before.
     */
    fun checkBluetoothStatus(interval: Int, ongoing: Boolean, getStatusChange: Boolean, callback: (BluetoothEnabledCallResponse) -> Unit) {
        stopStatusWatch()
        callback(BluetoothEnabledCallResponse(isBluetoothEnabled))
        val context = SlitteApp.appContext ?: return
        if (getStatusChange) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        BluetoothAdapter.STATE_ON -> callback(BluetoothEnabledCallResponse(true))
                        BluetoothAdapter.STATE_OFF -> callback(BluetoothEnabledCallResponse(false))
                    }
                }
            }
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED
            )
            statusReceiver = receiver
        }
        if (ongoing && interval > 0) {
            val poll = object : Runnable {
                override fun run() {
                    callback(BluetoothEnabledCallResponse(isBluetoothEnabled))
                    handler.postDelayed(this, interval.toLong())
                }
            }
            handler.postDelayed(poll, interval.toLong())
            statusPoll = poll
        }
    }

    private fun stopStatusWatch() {
        statusPoll?.let { handler.removeCallbacks(it) }
        statusPoll = null
        statusReceiver?.let { receiver ->
            try {
                SlitteApp.appContext?.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                // already unregistered
            }
        }
        statusReceiver = null
    }

    /**
     * Looks for the peripheral being set up: a device offering the app's BLE service whose
     * advertised name or service data is setupKey. callback gets BLE_SCAN_STARTED, then
     * BLE_SCAN_FOUND (the scan ends there) or BLE_SCAN_ERROR; stopping gives BLE_SCAN_STOPPED.
     */
    @SuppressLint("MissingPermission")
    fun bleScanDevices(enabled: Boolean, setupKey: String, callback: (Int) -> Unit) {
        val scanner = adapter?.bluetoothLeScanner
        scanCallback?.let { running ->
            try {
                scanner?.stopScan(running)
            } catch (e: Exception) {
                Log.w(TAG, e, "stopScan failed")
            }
        }
        scanCallback = null
        if (!enabled) {
            callback(BLE_SCAN_STOPPED)
            return
        }
        if (scanner == null || !isBluetoothEnabled) {
            callback(BLE_SCAN_ERROR)
            return
        }
        val serviceUuid = ParcelUuid.fromString(Constants.BLE_SERVICE_UUID)
        val scan = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val record = result.scanRecord
                val serviceData = record?.getServiceData(serviceUuid)?.let { String(it, Charsets.UTF_8) }
                if (record?.deviceName == setupKey || serviceData == setupKey) {
                    if (scanCallback === this) {
                        scanCallback = null
                        try {
                            scanner.stopScan(this)
                        } catch (e: Exception) {
                            Log.w(TAG, e, "stopScan failed")
                        }
                        callback(BLE_SCAN_FOUND)
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                if (scanCallback === this) scanCallback = null
                callback(BLE_SCAN_ERROR)
            }
        }
        try {
            val filter = ScanFilter.Builder().setServiceUuid(serviceUuid).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
            scanner.startScan(listOf(filter), settings, scan)
            scanCallback = scan
            callback(BLE_SCAN_STARTED)
        } catch (e: SecurityException) {
            Log.w(TAG, e, "bleScanDevices: no scan permission")
            callback(BLE_SCAN_ERROR)
        }
    }

    companion object {
        const val BLE_SCAN_ERROR = -1
        const val BLE_SCAN_STARTED = 1
        const val BLE_SCAN_STOPPED = 2
        const val BLE_SCAN_FOUND = 3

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
