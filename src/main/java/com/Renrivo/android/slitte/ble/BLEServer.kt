package com.Renrivo.android.slitte.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.Renrivo.android.chayns.calls.action.general.BleServerCall
import com.Renrivo.android.chayns.calls.action.general.BleWifiScanCall
import com.Renrivo.android.chayns.calls.data.BleCommand
import com.Renrivo.android.chayns.calls.data.BleResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The GATT server of AutostartBleServerService: the app's BLE service with its Wi-Fi
 * characteristic, opened on the application context, for a setup peripheral that connects while
 * no page runs the server. Commands go to the connected peripheral as notifications; its answers
 * arrive as chunked writes (as in BleServerService).
 */
@SuppressLint("MissingPermission")
class BLEServer {

    private var gattServer: BluetoothGattServer? = null
    private var characteristic: BluetoothGattCharacteristic? = null
    private val dataCollectorHandler = BleDataCollectorHandler()
    private val connectedDevices = ConcurrentHashMap<String, BluetoothDevice>()
    // Waiting result handlers by "address/cmdId".
    private val pendingResults = ConcurrentHashMap<String, (BleResult) -> Unit>()

    fun initialize(): Boolean {
        val context = SlitteApp.appContext ?: return false
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        if (manager?.adapter?.isEnabled != true) {
            Log.w(TAG, "Bluetooth not available")
            return false
        }
        val server = manager.openGattServer(context, gattServerCallback) ?: return false
        gattServer = server
        val gattService = BluetoothGattService(UUID.fromString(Constants.BLE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val gattCharacteristic = BluetoothGattCharacteristic(UUID.fromString(Constants.BLE_SCAN_WIFI_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        gattCharacteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(BleServerCall.DISCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        gattService.addCharacteristic(gattCharacteristic)
        characteristic = gattCharacteristic
        return server.addService(gattService)
    }

    fun stopGattServer() {
        gattServer?.close()
        gattServer = null
        connectedDevices.clear()
        pendingResults.clear()
    }

    /** Scan status codes, then the peripheral's access points as a BleResult. */
    fun bleWifiScan(callback: Callback<Any>?) {
        if (gattServer == null) {
            callback?.callback(BleWifiScanCall.ScanStatus.SERVEROFF.value)
            return
        }
        val device = connectedDevices.values.firstOrNull()
        if (device == null) {
            callback?.callback(BleWifiScanCall.ScanStatus.NODEVICE.value)
            return
        }
        callback?.callback(BleWifiScanCall.ScanStatus.SCANNING.value)
        sendCommand(device, BleCommand(BleCommand.CMD_WIFI_SCAN)) { callback?.callback(it) }
    }

    /** The peripheral's Wi-Fi state after the connect command (BleWifiConnectCall.WifiStatus). */
    fun bleConnectWifi(ssid: String?, security: Int, key: String?, username: String?, password: String?, callback: Callback<Int>?) {
        val device = connectedDevices.values.firstOrNull()
        val command = BleCommand(BleCommand.CMD_WIFI_CONNECT)
        command.wifiConfiguration = BleCommand.WifiConfiguration(security, ssid, key, username, password)
        if (device == null || !sendCommand(device, command) { callback?.callback(it.result) }) {
            callback?.callback(com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall.WifiStatus.DISCONNECTED.value)
        }
    }

    private fun sendCommand(device: BluetoothDevice, command: BleCommand, onResult: (BleResult) -> Unit): Boolean {
        val server = gattServer ?: return false
        val gattCharacteristic = characteristic ?: return false
        return try {
            gattCharacteristic.value = BleBinaryEncrypter.parseBleCommandToBinary(command)
            pendingResults[device.address + "/" + command.getCommand()] = onResult
            server.notifyCharacteristicChanged(device, gattCharacteristic, false)
        } catch (e: InvalidParameterException) {
            Log.w(TAG, e, "invalid ble command")
            false
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedDevices[device.address] = device
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedDevices.remove(device.address)
                pendingResults.keys.removeAll { it.startsWith(device.address + "/") }
                characteristic?.let { dataCollectorHandler.removeBleDataCollectors(device, it) }
            }
        }

        override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
            val value = characteristic.value ?: ByteArray(0)
            if (offset > value.size) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null)
            } else {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value.copyOfRange(offset, value.size))
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
            if (value == null) return
            val collector = dataCollectorHandler.addBleDataCollectorIfNotExists(device, characteristic) ?: return
            collector.addData(value)
            val totalData = collector.getTotalData() ?: return
            dataCollectorHandler.removeBleDataCollectors(device, characteristic)
            BleBinaryDecrypter(1).decryptBinaryToBleResult(totalData)?.let { result ->
                pendingResults[device.address + "/" + result.cmdId]?.invoke(result)
            }
        }

        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            descriptor.value = value
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }
    }

    companion object {
        private const val TAG = "BLEServer"
    }
}
