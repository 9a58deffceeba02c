package com.Renrivo.android.slitte.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.ParcelUuid
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import java.util.UUID

/** Advertises the app's BLE service (BLEServer's) so that setup peripherals find the phone. */
@SuppressLint("MissingPermission")
class BLEAdvertiser {

    private var advertiser: BluetoothLeAdvertiser? = null

    fun startAdvertising() {
        val manager = SlitteApp.appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val leAdvertiser = manager?.adapter?.bluetoothLeAdvertiser
        if (leAdvertiser == null) {
            Log.w(TAG, "BLE advertising not available")
            return
        }
        val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .build()
        val data = AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid(UUID.fromString(Constants.BLE_SERVICE_UUID)))
                .build()
        leAdvertiser.startAdvertising(settings, data, advertiseCallback)
        advertiser = leAdvertiser
    }

    fun stopAdvertising() {
        advertiser?.stopAdvertising(advertiseCallback)
        advertiser = null
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "advertising failed: $errorCode")
        }
    }

    companion object {
        private const val TAG = "BLEAdvertiser"
    }
}
