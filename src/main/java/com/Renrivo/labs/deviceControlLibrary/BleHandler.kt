package com.renrivo.labs.deviceControlLibrary

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleClient
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleDevice
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleErrorCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleScanFilter
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleUtil
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.SetNotificationsCallback
import com.renrivo.labs.deviceControlLibrary.DeviceBle.DisconnectCallback
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.SetNotificationData
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import java.util.LinkedList
import java.util.UUID

/**
 * The BLE side of one module, on top of android.bluetooth: scanning for the booked device (or all
 * devices of a multiple search), connecting, service discovery, notifications, and reads and
 * writes of characteristics. GATT operations run one at a time through a queue, each with its own
 * timeout; timeouts run on the main looper like the command bundle's response timeouts. Progress
 * goes back to the module through onBleConnectionUpdate, failures through onError.
 */
@SuppressLint("MissingPermission")
class BleHandler(private val module: DeviceControlModule) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val sync = Any()

    val bleClient: BleClient = BleClient(
        contextOrNull(),
        { device -> connect(device) },
        { end() },
        { onBluetoothOff() }
    )

    // ------------------------------ scan state ------------------------------
    private var scanCallback: ScanCallback? = null
    private var scanSettings: DeviceCommandSettings? = null
    private val foundDevices = LinkedHashMap<String, BleDevice>()
    private var searchedDeviceReported = false
    private val scanTimeoutRunnable = Runnable { onScanTimeout() }

    // ------------------------------ connection state ------------------------------
    private var gatt: BluetoothGatt? = null
    private var connectedDevice: BleDevice? = null
    private var connectionReady = false
    private var requiredFilters: List<BleScanFilter> = emptyList()
    private var initialNotifications: List<SetNotificationData> = emptyList()
    private var requestMtuSize = 0
    private var mtu = 23
    private var connectAttempt = 0
    private var retryRunnable: Runnable? = null
    private var disconnectCallback: DisconnectCallback? = null
    private val connectTimeoutRunnable = Runnable { onConnectTimeout() }
    private val disconnectTimeoutRunnable = Runnable { onDisconnectTimeout() }

    // ------------------------------ GATT operation queue ------------------------------
    private abstract inner class GattOperation(val timeoutMs: Int) {
        val timeoutRunnable = Runnable { onOperationTimeout(this) }
        var characteristic: BluetoothGattCharacteristic? = null
        abstract fun start(gatt: BluetoothGatt): Boolean
        abstract fun onDone(gatt: BluetoothGatt?, status: Int)
        open fun onFailed(message: String) = onDone(null, BluetoothGatt.GATT_FAILURE)
    }

    private val operations = LinkedList<GattOperation>()
    private var currentOperation: GattOperation? = null

    private fun contextOrNull() = try {
        module.deviceControlApp?.context
    } catch (e: Exception) {
        null
    }

    // ================================== SCAN ==================================

    /**
     * Scan for devices offering all required services of the filters. Notifications listed in the
     * filters are enabled after connecting, unless the module enables them itself.
     */
    fun startScan(deviceCommandSettings: DeviceCommandSettings?, filters: List<BleScanFilter>?) {
        startScan(deviceCommandSettings, filters ?: emptyList(), 0, false)
    }

    /**
     * @param requestMtuSize MTU to request after connecting, 0 keeps the default
     * @param notificationsByModule true when the module enables the filters' notifications itself
     */
    fun startScan(deviceCommandSettings: DeviceCommandSettings?, filters: List<BleScanFilter>, requestMtuSize: Int, notificationsByModule: Boolean) {
        val notifications = if (notificationsByModule) emptyList() else filters.flatMap { filter ->
            filter.enableNotifyCharacteristicUuidList.map { SetNotificationData(filter.serviceUuid, it, true) }
        }
        val adFilters = filters.filter { it.isServiceUuidInAdvertisementIncluded && it.serviceUuid != null }.map { it.serviceUuid }
        startScanInternal(deviceCommandSettings, adFilters, filters.filter { it.isRequired && it.serviceUuid != null }, notifications, requestMtuSize)
    }

    /**
     * @param startDiscovery true when the device advertises the service, so the scan filters on it;
     * otherwise the service is only checked after connecting
     * @param BleCharLists characteristics whose notifications are enabled right after connecting
     */
    fun startScan(deviceCommandSettings: DeviceCommandSettings?, deviceServiceUuid: ParcelUuid?, startDiscovery: Boolean, BleCharLists: List<ParcelUuid>?) {
        val required = if (deviceServiceUuid == null) emptyList() else listOf(
            BleScanFilter.Builder().setServiceUuid(deviceServiceUuid).setServiceUuidInAdvertisementIncluded(startDiscovery).setRequired(true).build()
        )
        val notifications = BleCharLists.orEmpty().map { SetNotificationData(deviceServiceUuid, it, true) }
        val adFilters = if (startDiscovery && deviceServiceUuid != null) listOf(deviceServiceUuid) else emptyList()
        startScanInternal(deviceCommandSettings, adFilters, required, notifications, 0)
    }

    private fun startScanInternal(
        settings: DeviceCommandSettings?,
        advertisedServices: List<ParcelUuid>,
        required: List<BleScanFilter>,
        notifications: List<SetNotificationData>,
        mtuSize: Int
    ) {
        val commandSettings = settings ?: module.defaultCommandSettings
        val adapter = bleClient.bleCore.adapter
        if (adapter == null) {
            module.onError(DeviceException(ProgressErrorType.BLE_NOT_SUPPORTED, "no bluetooth adapter"))
            return
        }
        if (!bleClient.bleCore.btIsOn()) {
            module.onError(DeviceException(ProgressErrorType.BLUETOOTH_OFF, "bluetooth is off"))
            return
        }
        if (!bleClient.blePermission.allPermissionGranted()) {
            module.onError(DeviceException(ProgressErrorType.PERMISSION_NOT_GRANTED, "bluetooth permissions not granted"))
            return
        }
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            module.onError(DeviceException(ProgressErrorType.BLE_START_SCAN_FAILED, "no le scanner"))
            return
        }
        stopScan()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                if (result != null) onScanResultReceived(this, result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach { onScanResultReceived(this, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                synchronized(sync) {
                    if (scanCallback !== this) return
                }
                stopScan()
                module.onError(DeviceException(ProgressErrorType.parse(BleErrorType.BLE_SCAN_ERROR), "scan failed, errorCode: $errorCode"))
            }
        }
        synchronized(sync) {
            scanCallback = callback
            scanSettings = commandSettings
            foundDevices.clear()
            searchedDeviceReported = false
            requiredFilters = required
            initialNotifications = notifications
            requestMtuSize = mtuSize
        }
        val scanFilters = advertisedServices.map { ScanFilter.Builder().setServiceUuid(it).build() }
        val androidSettings = ScanSettings.Builder()
            .setScanMode(commandSettings.scanMode.numVal)
            .setMatchMode(commandSettings.matchMode.androidMatchMode)
            .build()
        try {
            scanner.startScan(scanFilters, androidSettings, callback)
        } catch (e: Exception) {
            synchronized(sync) { scanCallback = null }
            module.onError(DeviceException(ProgressErrorType.BLE_START_SCAN_FAILED, "start scan failed", e))
            return
        }
        mainHandler.postDelayed(scanTimeoutRunnable, commandSettings.scanTimeoutMs.toLong())
        LogUtil.v(TAG, "scan started", LogUtil.createLogData("filters: $advertisedServices"))
        module.onBleConnectionUpdate(ProgressType.ON_SCAN_STARTED, null)
    }

    private fun onScanResultReceived(callback: ScanCallback, result: ScanResult) {
        val bleDevice = BleDevice(result)
        val multipleSearch: Boolean
        synchronized(sync) {
            if (scanCallback !== callback) return
            multipleSearch = module.currentCmdBundle.command.isMultipleDeviceSearch
        }
        if (!module.verifyScanRecord(result.device, result.scanRecord, result.scanRecord?.bytes)) {
            return
        }
        if (multipleSearch) {
            val known: BleDevice?
            synchronized(sync) {
                known = foundDevices[bleDevice.address]
                if (known == null) foundDevices[bleDevice.address] = bleDevice else known.update(bleDevice)
            }
            if (known == null) {
                module.deviceControlApp?.resetBleDevicesNotFound()
                module.onBleConnectionUpdate(ProgressType.ON_DEVICE_FOUND, bleDevice)
            } else if (scanSettings?.isRefreshFoundDevices != false) {
                module.onBleConnectionUpdate(ProgressType.ON_DEVICE_UPDATED, known)
            }
            return
        }
        if (!module.isSearchedDevice(bleDevice) || !module.verifyDeviceFound(bleDevice)) {
            return
        }
        synchronized(sync) {
            if (searchedDeviceReported) return
            searchedDeviceReported = true
        }
        stopScan()
        module.deviceControlApp?.resetBleDevicesNotFound()
        module.onBleConnectionUpdate(ProgressType.ON_DEVICE_FOUND, bleDevice)
    }

    private fun onScanTimeout() {
        val wasScanning = synchronized(sync) { scanCallback != null }
        if (!wasScanning) return
        stopScan()
        if (module.currentCmdBundle.command.isMultipleDeviceSearch) {
            LogUtil.v(TAG, "multiple device search finished, found: ${foundDevices.size}")
            module.currentCmdBundle.finishProgress()
        } else {
            module.deviceControlApp?.increaseBleDevicesNotFound()
            module.onError(DeviceException(ProgressErrorType.parse(BleErrorType.BLE_SCAN_TIMEOUT), "device not found within ${scanSettings?.scanTimeoutMs}ms"))
        }
    }

    fun stopScan() {
        mainHandler.removeCallbacks(scanTimeoutRunnable)
        val callback = synchronized(sync) {
            val c = scanCallback
            scanCallback = null
            c
        } ?: return
        try {
            bleClient.bleCore.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "stop scan failed")
        }
    }

    // ================================== CONNECTION ==================================

    private fun connect(bleDevice: BleDevice) {
        val settings = scanSettings ?: module.defaultCommandSettings
        synchronized(sync) {
            connectAttempt = 0
            connectedDevice = bleDevice
            connectionReady = false
        }
        module.onBleConnectionUpdate(ProgressType.ON_CONNECTING, bleDevice)
        openGatt(bleDevice, settings)
    }

    private fun openGatt(bleDevice: BleDevice, settings: DeviceCommandSettings) {
        val context = contextOrNull()
        if (context == null) {
            module.onError(DeviceException(ProgressErrorType.BLE_CONNECT_ERROR, "no context to connect"))
            return
        }
        closeGatt()
        mainHandler.postDelayed(connectTimeoutRunnable, settings.connectTimeoutMs.toLong())
        try {
            val newGatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bleDevice.bluetoothDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            } else {
                bleDevice.bluetoothDevice.connectGatt(context, false, gattCallback)
            }
            synchronized(sync) { gatt = newGatt }
            bleDevice.gatt = newGatt
        } catch (e: Exception) {
            mainHandler.removeCallbacks(connectTimeoutRunnable)
            module.onError(DeviceException(ProgressErrorType.BLE_CONNECT_ERROR, "connectGatt failed", e))
        }
    }

    /**
     * A failed or timed-out connection attempt is repeated recreateConnectionCount times.
     */
    private fun retryConnection(reason: String): Boolean {
        val settings = scanSettings ?: module.defaultCommandSettings
        val device = connectedDevice ?: return false
        val attempt = synchronized(sync) { ++connectAttempt }
        if (attempt > settings.recreateConnectionCount) return false
        LogUtil.w(TAG, "$reason, recreate connection (attempt $attempt)")
        closeGatt()
        val retry = Runnable { openGatt(device, settings) }
        retryRunnable = retry
        mainHandler.postDelayed(retry, settings.recreateConnectionDelay.toLong())
        return true
    }

    private fun onConnectTimeout() {
        if (synchronized(sync) { gatt == null || connectionReady }) return
        if (retryConnection("connect timeout")) return
        closeGatt()
        module.onError(DeviceException(ProgressErrorType.parse(BleErrorType.BLE_CONNECT_TIMEOUT), "no connection within ${(scanSettings ?: module.defaultCommandSettings).connectTimeoutMs}ms"))
    }

    private fun onConnected(connectedGatt: BluetoothGatt) {
        val settings = scanSettings ?: module.defaultCommandSettings
        if (requestMtuSize > 0) {
            enqueue(object : GattOperation(settings.connectTimeoutMs) {
                override fun start(gatt: BluetoothGatt) = gatt.requestMtu(requestMtuSize)
                override fun onDone(gatt: BluetoothGatt?, status: Int) {}
            })
        }
        enqueue(object : GattOperation(settings.connectTimeoutMs) {
            override fun start(gatt: BluetoothGatt) = gatt.discoverServices()
            override fun onDone(gatt: BluetoothGatt?, status: Int) {
                if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                    failConnection("service discovery failed, status $status")
                    return
                }
                onServicesDiscovered(gatt, settings)
            }
        })
    }

    private fun onServicesDiscovered(discoveredGatt: BluetoothGatt, settings: DeviceCommandSettings) {
        val missing = requiredFilters.firstOrNull { discoveredGatt.getService(it.serviceUuid.uuid) == null }
        if (missing != null) {
            failConnection("required service ${missing.serviceUuid} not found")
            return
        }
        val device = connectedDevice ?: BleDevice(discoveredGatt)
        device.gatt = discoveredGatt
        val reportConnected = Runnable {
            synchronized(sync) { connectionReady = true }
            mainHandler.removeCallbacks(connectTimeoutRunnable)
            module.onBleConnectionUpdate(ProgressType.ON_CONNECTED, device)
        }
        if (initialNotifications.isEmpty()) {
            reportConnected.run()
            return
        }
        val enableNotifications = Runnable {
            setNotifications(device, initialNotifications, settings.actionTimeoutMs, false) { _, enabled, _, _, status ->
                if (enabled) reportConnected.run() else failConnection("enable notifications failed, status $status")
            }
        }
        if (settings.delayedEnableNotification > 0) {
            mainHandler.postDelayed(enableNotifications, settings.delayedEnableNotification.toLong())
        } else {
            enableNotifications.run()
        }
    }

    private fun failConnection(message: String) {
        closeGatt()
        module.onError(DeviceException(ProgressErrorType.BLE_CONNECT_ERROR, message))
    }

    /**
     * Disconnects the current device. The callback runs once it is disconnected, also when it
     * was not connected at all.
     */
    fun disconnect(callback: DisconnectCallback?) {
        stopScan()
        retryRunnable?.let { mainHandler.removeCallbacks(it) }
        val currentGatt = synchronized(sync) { gatt }
        if (currentGatt == null) {
            module.onBleConnectionUpdate(ProgressType.ON_DISCONNECTED, connectedDevice)
            callback?.onDisconnected()
            return
        }
        synchronized(sync) { disconnectCallback = callback }
        module.onBleConnectionUpdate(ProgressType.ON_DISCONNECTING, connectedDevice)
        mainHandler.postDelayed(disconnectTimeoutRunnable, DISCONNECT_TIMEOUT_MS)
        try {
            currentGatt.disconnect()
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "disconnect failed")
            onDisconnected(currentGatt)
        }
    }

    private fun onDisconnectTimeout() {
        val currentGatt = synchronized(sync) { gatt } ?: return
        LogUtil.w(TAG, "no disconnect callback, closing connection")
        onDisconnected(currentGatt)
    }

    private fun onDisconnected(disconnectedGatt: BluetoothGatt) {
        synchronized(sync) {
            if (gatt !== disconnectedGatt) return
        }
        mainHandler.removeCallbacks(disconnectTimeoutRunnable)
        closeGatt()
        val callback = synchronized(sync) {
            val c = disconnectCallback
            disconnectCallback = null
            c
        }
        module.onBleConnectionUpdate(ProgressType.ON_DISCONNECTED, connectedDevice)
        callback?.onDisconnected()
    }

    fun resetDisconnectCallback() {
        synchronized(sync) { disconnectCallback = null }
    }

    private fun closeGatt() {
        mainHandler.removeCallbacks(connectTimeoutRunnable)
        val oldGatt = synchronized(sync) {
            val g = gatt
            gatt = null
            connectionReady = false
            mtu = 23
            g
        }
        clearOperations()
        try {
            oldGatt?.close()
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "close gatt failed")
        }
    }

    private fun end() {
        stopScan()
        val currentGatt = synchronized(sync) { gatt }
        try {
            currentGatt?.disconnect()
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "disconnect failed")
        }
        closeGatt()
    }

    private fun onBluetoothOff() {
        val scanning = synchronized(sync) { scanCallback != null }
        synchronized(sync) { scanCallback = null }
        mainHandler.removeCallbacks(scanTimeoutRunnable)
        val currentGatt = synchronized(sync) { gatt }
        if (currentGatt != null) onDisconnected(currentGatt)
        if (scanning) module.onError(DeviceException(ProgressErrorType.BLUETOOTH_OFF, "bluetooth switched off while scanning"))
    }

    // ================================== READ / WRITE ==================================

    fun executeAction(
        bleActionType: Int, bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?, data: ByteArray?,
        timeoutMs: Int, callback: CharacteristicActionCallback?
    ): Boolean = executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, data, timeoutMs, true, false, callback, null)

    fun executeAction(
        bleActionType: Int, bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?, data: ByteArray?,
        timeoutMs: Int, callback: CharacteristicActionCallback?, errorCallback: BleErrorCallback?
    ): Boolean = executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, data, timeoutMs, true, false, callback, errorCallback)

    /**
     * Without a service, the characteristic is looked up in all discovered services.
     */
    fun executeAction(
        bleActionType: Int, bleDevice: BleDevice?, characteristicUuid: ParcelUuid?, data: ByteArray?,
        timeoutMs: Int, callback: CharacteristicActionCallback?
    ): Boolean = executeAction(bleActionType, bleDevice, null, characteristicUuid, data, timeoutMs, true, false, callback, null)

    fun executeAction(
        bleActionType: Int, bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?, data: ByteArray?,
        timeoutMs: Int, withResponse: Boolean, chunked: Boolean, callback: CharacteristicActionCallback?
    ): Boolean = executeAction(bleActionType, bleDevice, serviceUuid, characteristicUuid, data, timeoutMs, withResponse, chunked, callback, null)

    /**
     * Reads (bleActionType 0) or writes (1) a characteristic of the connected device.
     *
     * @param withResponse write with response (the device acknowledges each write)
     * @param chunked split the data into writes of at most MTU-3 bytes
     * @return true when the operation was queued
     * @throws DeviceException when the device is not connected or lacks the characteristic
     */
    @Throws(DeviceException::class)
    fun executeAction(
        bleActionType: Int, bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?, data: ByteArray?,
        timeoutMs: Int, withResponse: Boolean, chunked: Boolean,
        callback: CharacteristicActionCallback?, errorCallback: BleErrorCallback?
    ): Boolean {
        val characteristic = findCharacteristic(bleDevice, serviceUuid, characteristicUuid)
        val errorType = if (bleActionType == BleUtil.BLE_ACTION_READ) BleErrorType.BLE_READ_DATA_ERROR else BleErrorType.BLE_SEND_DATA_ERROR
        val onError = { message: String ->
            if (errorCallback != null) {
                errorCallback.onBleError(errorType, message, null)
            } else {
                module.onError(DeviceException(ProgressErrorType.parse(errorType), message))
            }
        }
        if (bleActionType == BleUtil.BLE_ACTION_READ) {
            enqueue(object : GattOperation(timeoutMs) {
                override fun start(gatt: BluetoothGatt): Boolean {
                    this.characteristic = characteristic
                    return gatt.readCharacteristic(characteristic)
                }

                override fun onDone(gatt: BluetoothGatt?, status: Int) {
                    if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                        callback?.onCharacteristicAction(bleActionType, gatt, characteristic, status)
                    } else {
                        onError("read ${characteristic.uuid} failed, status $status")
                    }
                }

                override fun onFailed(message: String) = onError(message)
            })
            return true
        }
        val payload = data ?: ByteArray(0)
        val chunkSize = if (chunked) (mtu - 3).coerceAtLeast(1) else payload.size.coerceAtLeast(1)
        val chunks = if (payload.isEmpty()) listOf(payload) else payload.toList().chunked(chunkSize).map { it.toByteArray() }
        val writeType = if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        var failed = false
        chunks.forEachIndexed { index, chunk ->
            val last = index == chunks.lastIndex
            enqueue(object : GattOperation(timeoutMs) {
                override fun start(gatt: BluetoothGatt): Boolean {
                    this.characteristic = characteristic
                    if (failed) return false
                    return writeCharacteristic(gatt, characteristic, chunk, writeType)
                }

                override fun onDone(gatt: BluetoothGatt?, status: Int) {
                    if (failed) return
                    if (gatt == null || status != BluetoothGatt.GATT_SUCCESS) {
                        failed = true
                        onError("write ${characteristic.uuid} failed, status $status")
                    } else if (last) {
                        callback?.onCharacteristicAction(bleActionType, gatt, characteristic, status)
                    }
                }

                override fun onFailed(message: String) {
                    if (failed) return
                    failed = true
                    onError(message)
                }
            })
        }
        return true
    }

    /**
     * Reads a characteristic and always answers, also on failure (status != GATT_SUCCESS).
     */
    fun readAction(
        bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?, timeoutMs: Int,
        callback: (Int, BluetoothGatt, BluetoothGattCharacteristic, Int) -> Unit
    ) {
        val characteristic = findCharacteristic(bleDevice, serviceUuid, characteristicUuid)
        enqueue(object : GattOperation(timeoutMs) {
            private var startedGatt: BluetoothGatt? = null

            override fun start(gatt: BluetoothGatt): Boolean {
                startedGatt = gatt
                this.characteristic = characteristic
                return gatt.readCharacteristic(characteristic)
            }

            override fun onDone(gatt: BluetoothGatt?, status: Int) {
                val usedGatt = gatt ?: bleDevice?.gatt ?: startedGatt ?: return
                callback(BleUtil.BLE_ACTION_READ, usedGatt, characteristic, status)
            }
        })
    }

    /**
     * Switches notifications (or indications) on or off for each entry, one after the other, and
     * answers once at the end.
     *
     * @param skipMissing true to pass over characteristics the device does not have
     */
    fun setNotifications(
        bleDevice: BleDevice?, notifications: List<SetNotificationData>, timeoutMs: Int, skipMissing: Boolean,
        callback: SetNotificationsCallback?
    ) {
        val targets = ArrayList<Pair<BluetoothGattCharacteristic, Boolean>>()
        for (entry in notifications) {
            try {
                targets.add(findCharacteristic(bleDevice, entry.serviceUuid, entry.characteristicUuid) to entry.isEnable)
            } catch (e: DeviceException) {
                if (!skipMissing) {
                    callback?.onSetNotification(0, false, bleDevice?.gatt, null, BluetoothGatt.GATT_FAILURE)
                    return
                }
            }
        }
        if (targets.isEmpty()) {
            callback?.onSetNotification(0, true, bleDevice?.gatt, null, BluetoothGatt.GATT_SUCCESS)
            return
        }
        var failed = false
        targets.forEachIndexed { index, (characteristic, enable) ->
            val last = index == targets.lastIndex
            enqueue(object : GattOperation(timeoutMs) {
                override fun start(gatt: BluetoothGatt): Boolean {
                    this.characteristic = characteristic
                    if (failed) return false
                    if (!gatt.setCharacteristicNotification(characteristic, enable)) return false
                    val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: run {
                        // no CCCD: the local switch is all there is, complete at once
                        mainHandler.post { completeOperation(this, gatt, BluetoothGatt.GATT_SUCCESS) }
                        return true
                    }
                    val value = when {
                        !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY == 0 &&
                            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                        else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    return writeDescriptor(gatt, descriptor, value)
                }

                override fun onDone(gatt: BluetoothGatt?, status: Int) {
                    if (failed) return
                    if (status != BluetoothGatt.GATT_SUCCESS) failed = true
                    if (last || failed) {
                        callback?.onSetNotification(0, !failed, gatt ?: bleDevice?.gatt, characteristic, status)
                    }
                }
            })
        }
    }

    @Throws(DeviceException::class)
    private fun findCharacteristic(bleDevice: BleDevice?, serviceUuid: ParcelUuid?, characteristicUuid: ParcelUuid?): BluetoothGattCharacteristic {
        val currentGatt = bleDevice?.gatt ?: synchronized(sync) { gatt }
            ?: throw DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "device not connected")
        if (characteristicUuid == null) {
            throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no characteristic given")
        }
        val characteristic = if (serviceUuid != null) {
            currentGatt.getService(serviceUuid.uuid)?.getCharacteristic(characteristicUuid.uuid)
        } else {
            currentGatt.services.firstNotNullOfOrNull { it.getCharacteristic(characteristicUuid.uuid) }
        }
        return characteristic
            ?: throw DeviceException(ProgressErrorType.BLE_EXECUTE_ACTION_FAILED, "characteristic $characteristicUuid not found (service $serviceUuid)")
    }

    @Suppress("DEPRECATION")
    private fun writeCharacteristic(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, data: ByteArray, writeType: Int): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, writeType) == BluetoothGatt.GATT_SUCCESS
        } else {
            characteristic.writeType = writeType
            characteristic.value = data
            gatt.writeCharacteristic(characteristic)
        }
    }

    @Suppress("DEPRECATION")
    private fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothGatt.GATT_SUCCESS
        } else {
            descriptor.value = value
            gatt.writeDescriptor(descriptor)
        }
    }

    // ================================== operation queue ==================================

    private fun enqueue(operation: GattOperation) {
        synchronized(sync) { operations.add(operation) }
        startNextOperation()
    }

    private fun startNextOperation() {
        val operation: GattOperation
        val currentGatt: BluetoothGatt?
        synchronized(sync) {
            if (currentOperation != null) return
            operation = operations.pollFirst() ?: return
            currentGatt = gatt
            if (currentGatt != null) currentOperation = operation
        }
        if (currentGatt == null) {
            operation.onFailed("device not connected")
            startNextOperation()
            return
        }
        mainHandler.postDelayed(operation.timeoutRunnable, operation.timeoutMs.toLong())
        val started = try {
            operation.start(currentGatt)
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "gatt operation failed to start")
            false
        }
        if (!started) {
            finishOperation(operation)?.onFailed("gatt operation could not be started")
            startNextOperation()
        }
    }

    /**
     * Takes the operation off the queue head; null if it is no longer the running one.
     */
    private fun finishOperation(operation: GattOperation): GattOperation? {
        mainHandler.removeCallbacks(operation.timeoutRunnable)
        synchronized(sync) {
            if (currentOperation !== operation) return null
            currentOperation = null
        }
        return operation
    }

    private fun completeOperation(operation: GattOperation, gatt: BluetoothGatt?, status: Int) {
        finishOperation(operation)?.onDone(gatt, status)
        startNextOperation()
    }

    /**
     * Completes the running operation if it works on this characteristic (or on none).
     */
    private fun completeCurrent(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        val operation = synchronized(sync) { currentOperation } ?: return
        if (characteristic != null && operation.characteristic != null && operation.characteristic?.uuid != characteristic.uuid) return
        completeOperation(operation, gatt, status)
    }

    private fun onOperationTimeout(operation: GattOperation) {
        LogUtil.w(TAG, "gatt operation timeout after ${operation.timeoutMs}ms")
        finishOperation(operation)?.onFailed("no answer from device within ${operation.timeoutMs}ms")
        startNextOperation()
    }

    private fun clearOperations() {
        val running = synchronized(sync) {
            operations.clear()
            val op = currentOperation
            currentOperation = null
            op
        }
        running?.let { mainHandler.removeCallbacks(it.timeoutRunnable) }
    }

    // ================================== GATT callback ==================================

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(changedGatt: BluetoothGatt, status: Int, newState: Int) {
            synchronized(sync) {
                if (gatt !== changedGatt) return
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                LogUtil.v(TAG, "gatt connected: ${changedGatt.device.address}")
                onConnected(changedGatt)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                val wasReady = synchronized(sync) { connectionReady }
                val disconnecting = synchronized(sync) { disconnectCallback != null }
                if (!wasReady && !disconnecting && retryConnection("connection lost while connecting, status $status")) return
                onDisconnected(changedGatt)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = completeCurrent(gatt, null, status)

        override fun onMtuChanged(gatt: BluetoothGatt, newMtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = newMtu
            completeCurrent(gatt, null, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            completeCurrent(gatt, characteristic, status)

        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            // modules read characteristic.value, as on older Android versions
            characteristic.value = value
            completeCurrent(gatt, characteristic, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            completeCurrent(gatt, characteristic, status)

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            completeCurrent(gatt, descriptor.characteristic, status)

        @Deprecated("Deprecated in Java")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            notifyModule(characteristic, characteristic.value ?: ByteArray(0))

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            characteristic.value = value
            notifyModule(characteristic, value)
        }
    }

    private fun notifyModule(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        LogUtil.v(TAG, "notified ${characteristic.uuid}: ${BaseUtil.byteArrayToHex(value)}")
        val device = connectedDevice ?: return
        module.onCharacteristicChanged(device, characteristic, value)
    }

    companion object {
        private val TAG = BaseUtil.createTag(BleHandler::class.java)
        private const val DISCONNECT_TIMEOUT_MS = 3000L
        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @JvmStatic
        fun isSuccessStatus(status: Int): Boolean = status == BluetoothGatt.GATT_SUCCESS
    }
}
