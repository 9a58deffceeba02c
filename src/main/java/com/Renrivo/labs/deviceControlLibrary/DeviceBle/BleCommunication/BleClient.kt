package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil

/**
 * The connection side of a module's BLE handler: connecting a found device, closing everything,
 * the adapter state and the runtime permissions BLE needs.
 */
class BleClient(
    context: Context?,
    private val onConnect: (BleDevice) -> Unit,
    private val onEnd: () -> Unit,
    onBluetoothOff: () -> Unit
) {
    val bleCore = BleCore(context, onBluetoothOff)
    val blePermission = BlePermission(context)

    fun connect(bleDevice: BleDevice) = onConnect(bleDevice)

    /**
     * Stops the scan and disconnects and closes the connection.
     */
    fun end() = onEnd()
}

/**
 * Adapter access and a receiver that reports Bluetooth being switched off.
 */
class BleCore(private val context: Context?, private val onBluetoothOff: () -> Unit) {
    private val TAG = BaseUtil.createTag(BleCore::class.java)
    private var receiverRegistered = false

    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
            if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                LogUtil.w(TAG, "bluetooth switched off")
                onBluetoothOff()
            }
        }
    }

    init {
        try {
            context?.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            receiverRegistered = context != null
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "register bluetooth state receiver failed")
        }
    }

    val adapter: BluetoothAdapter?
        get() = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun btIsOn(): Boolean {
        return try {
            adapter?.isEnabled == true
        } catch (e: SecurityException) {
            false
        }
    }

    fun unregisterReceiver() {
        if (!receiverRegistered) return
        try {
            context?.unregisterReceiver(stateReceiver)
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "unregister bluetooth state receiver failed")
        }
        receiverRegistered = false
    }
}

/**
 * The runtime permissions for scanning and connecting: the Android 12 Bluetooth permissions, or
 * fine location before that.
 */
class BlePermission(private val context: Context?) {
    private var lastRequestCode: Int? = null

    fun getRequiredPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    fun isBleClientPermissionResult(requestCode: Int): Boolean = lastRequestCode == requestCode

    fun requestPermissions(activity: Activity, requestCode: Int): Boolean {
        return try {
            lastRequestCode = requestCode
            ActivityCompat.requestPermissions(activity, getRequiredPermissions(), requestCode)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun allPermissionGranted(): Boolean {
        val ctx = context ?: return false
        return getRequiredPermissions().all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }
    }
}
