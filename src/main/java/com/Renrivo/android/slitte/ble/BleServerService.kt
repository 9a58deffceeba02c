package com.Renrivo.android.slitte.ble

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiScanCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.BleCommand
import com.Renrivo.android.chayns.calls.data.BleDevice
import com.Renrivo.android.chayns.calls.data.BleResult
import com.Renrivo.android.chayns.calls.data.BleServerResponse
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.renrivo.javaLogger.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Bound service hosting the GATT server that BLE setup peripherals connect to. Commands go to the
 * peripheral matching the setupKey as notifications; its answers arrive as chunked writes that are
 * reassembled per device and decoded into BleResults for the waiting callback.
 */
@SuppressLint("MissingPermission")
class BleServerService : Service() {

    private val binder = LocalBinder()
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private var serverCallback: Callback<Any>? = null
    private val dataCollectorHandler = BleDataCollectorHandler()

    private val connectedDevices = ConcurrentHashMap<String, BluetoothDevice>()
    // Peripheral data (name etc.) as last reported by the peripheral itself, by address.
    private val deviceInfos = ConcurrentHashMap<String, BleDevice>()
    // Waiting result handlers by "address/cmdId"; kept for status updates until replaced.
    private val pendingResults = ConcurrentHashMap<String, (BleResult) -> Unit>()

    inner class LocalBinder : Binder() {
        fun getService(): BleServerService = this@BleServerService
    }

    override fun onBind(intent: Intent): IBinder = binder

    fun initialize(activity: Activity, callback: Callback<Any>?): Boolean {
        serverCallback = callback
        val manager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        if (manager == null || adapter == null || !adapter.isEnabled) {
            Log.w(TAG, "Bluetooth not available")
            return false
        }
        val server = manager.openGattServer(this, gattServerCallback) ?: return false
        gattServer = server
        advertiser = adapter.bluetoothLeAdvertiser

        val gattService = BluetoothGattService(UUID.fromString(Constants.BLE_SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val gattCharacteristic = BluetoothGattCharacteristic(UUID.fromString(Constants.BLE_SCAN_WIFI_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        gattCharacteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(BleServerCall.DISCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        gattService.addCharacteristic(gattCharacteristic)
        characteristic = gattCharacteristic
        // Advertising starts once the service is added (onServiceAdded).
        if (!server.addService(gattService)) {
            return false
        }
        SingletonServiceManager.bleServerService = true
        return true
    }

    fun sendConnectedDevices(callback: Callback<Any>?) {
        if (callback == null) return
        val response = BleServerResponse()
        response.bleStatus = BleServerCall.BleServerStatus.STARTED.value
        response.devices = connectedDevices.keys.mapNotNull { deviceInfos[it] }
        callback.callback(response)
    }

    fun startWifiScan(setupKey: String?, callback: Callback<Any>?) {
        if (gattServer == null) {
            callback?.callback(BleWifiScanCall.ScanStatus.SERVEROFF.value)
            return
        }
        val device = findDevice(setupKey)
        if (device == null) {
            callback?.callback(BleWifiScanCall.ScanStatus.NODEVICE.value)
            return
        }
        callback?.callback(BleWifiScanCall.ScanStatus.SCANNING.value)
        sendCommand(device, BleCommand(BleCommand.CMD_WIFI_SCAN)) { callback?.callback(it) }
    }

    fun bleConnectWifi(setupKey: String?, ssid: String?, security: Int, key: String?,
                       username: String?, password: String?,
                       callback: Callback<BleWifiConnectCall.BleConnectWifiCallResponse>?) {
        val device = findDevice(setupKey)
        if (device == null) {
            val result = BleResult(BleCommand.CMD_WIFI_CONNECT)
            result.result = BleWifiConnectCall.WifiStatus.DISCONNECTED.value
            callback?.callback(BleWifiConnectCall.BleConnectWifiCallResponse(result))
            return
        }
        val command = BleCommand(BleCommand.CMD_WIFI_CONNECT)
        command.wifiConfiguration = BleCommand.WifiConfiguration(security, ssid, key, username, password)
        sendCommand(device, command) { callback?.callback(BleWifiConnectCall.BleConnectWifiCallResponse(it)) }
    }

    fun bleSetLanConfig(setupKey: String?, configuration: BleCommand.LanConfiguration,
                        callback: Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse>?) {
        val device = findDevice(setupKey)
        if (device == null) {
            callback?.callback(SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(
                    SetLanConfigOnBlePeripheralCall.LanConnectionState.DEVICE_NOT_CONNECTED.value))
            return
        }
        val command = BleCommand(BleCommand.CMD_SET_LAN_CONFIG)
        command.lanConfiguration = configuration
        val sent = sendCommand(device, command) {
            callback?.callback(SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(it.result))
        }
        if (!sent) {
            callback?.callback(SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse(
                    SetLanConfigOnBlePeripheralCall.LanConnectionState.WRITE_CONFIG_FAILED.value))
        }
    }

    /** The connected peripheral whose reported name, Bluetooth name or address is the setupKey. */
    private fun findDevice(setupKey: String?): BluetoothDevice? {
        if (setupKey == null) return null
        return connectedDevices.values.firstOrNull {
            deviceInfos[it.address]?.name.equals(setupKey, true) ||
                    it.name.equals(setupKey, true) || it.address.equals(setupKey, true)
        }
    }

    private fun sendCommand(device: BluetoothDevice, command: BleCommand, onResult: (BleResult) -> Unit): Boolean {
        val server = gattServer ?: return false
        val gattCharacteristic = characteristic ?: return false
        return try {
            val data = BleBinaryEncrypter.parseBleCommandToBinary(command)
            pendingResults[device.address + "/" + command.getCommand()] = onResult
            Log.v(TAG, "send command ${command.getCommand()} to ${device.address}: ${byteArrayToHex(data)}")
            gattCharacteristic.value = data
            server.notifyCharacteristicChanged(device, gattCharacteristic, false)
        } catch (e: InvalidParameterException) {
            Log.w(TAG, e, "invalid ble command")
            false
        }
    }

    private fun onResult(device: BluetoothDevice, result: BleResult) {
        result.bleDevice?.let {
            deviceInfos[device.address] = it
            sendConnectedDevices(serverCallback)
        }
        pendingResults[device.address + "/" + result.cmdId]?.invoke(result)
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "failed to add gatt service: $status")
                return
            }
            val settings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .build()
            val data = AdvertiseData.Builder()
                    .addServiceUuid(ParcelUuid(UUID.fromString(Constants.BLE_SERVICE_UUID)))
                    .build()
            advertiser?.startAdvertising(settings, data, advertiseCallback)
        }

        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevices[device.address] = device
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevices.remove(device.address)
                deviceInfos.remove(device.address)
                pendingResults.keys.removeAll { it.startsWith(device.address + "/") }
                characteristic?.let { dataCollectorHandler.removeBleDataCollectors(device, it) }
            }
            sendConnectedDevices(serverCallback)
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int,
                                                 characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value ?: ByteArray(0)
            if (offset > value.size) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
            } else {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int,
                                                  characteristic: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean,
                                                  offset: Int, value: ByteArray?) {
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
            if (value == null) return
            val collector = dataCollectorHandler.addBleDataCollectorIfNotExists(device, characteristic) ?: return
            collector.addData(value)
            val totalData = collector.getTotalData() ?: return
            dataCollectorHandler.removeBleDataCollectors(device, characteristic)
            // The collected data starts with the packet id byte, which the decoder skips.
            BleBinaryDecrypter(1).decryptBinaryToBleResult(totalData)?.let { onResult(device, it) }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int,
                                              descriptor: BluetoothGattDescriptor, preparedWrite: Boolean,
                                              responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            descriptor.value = value
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            serverCallback?.callback(BleServerResponse(BleServerCall.BleServerStatus.ADVERTISING.value))
        }

        override fun onStartFailure(errorCode: Int) {
            Log.w(TAG, "advertising failed: $errorCode")
        }
    }

    override fun onDestroy() {
        SingletonServiceManager.bleServerService = false
        advertiser?.stopAdvertising(advertiseCallback)
        gattServer?.close()
        gattServer = null
        super.onDestroy()
    }

    companion object {
        const val TAG = "BleServerService"

        fun byteArrayToHex(bytes: ByteArray?): String = BleBinaryDecrypter.byteArrayToHex(bytes)
    }
}
