/*
 * Manages a Bluetooth LE link to a ride server found by its advertised name and writes queued ride
 * actions to its characteristics. forwardRideAction stores the caller's status callback, enqueues
 * the actions and registers a Bluetooth state receiver. It then either starts a scan or drains the
 * queue at once. The scan callback connects to a result that advertises the ride service under the
 * target name, and the GATT callback promotes that connection once the service is discovered. It
 * then drains the queue one write at a time, with isWriting holding back the next write until
 * onCharacteristicWrite fires. checkBluetoothAndLocation and onResultCode handle the prompts to
 * enable Bluetooth and location, and destroy releases the scanner, connections and receiver.
 */
package com.renrivo.labs.ride

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Context.LOCATION_SERVICE
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.location.LocationManager
import androidx.core.app.ActivityCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.renrivo.loggerInterface.LogData
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.isSet
import com.renrivo.utilities.helper.extensions.toInt
import kotlin.LazyThreadSafetyMode.NONE

/**
 * Permission lint is suppressed for the whole class, so scanning and connecting rely on the caller
 * having obtained the Bluetooth and location permissions beforehand.
 */
@SuppressLint("MissingPermission")
class ExternalRideManager private constructor(private var context: Context) {

    /**
     * Instances come from the SingletonHolder companion through the private constructor reference;
     * get is a JvmStatic entry point for Java callers.
     */
    companion object : SingletonHolder<ExternalRideManager, Context>(::ExternalRideManager) {

        private val TAG = ExternalRideManager::class.java.name

        @JvmStatic
        fun get(context: Context): ExternalRideManager {
            return getInstance(context)
        }

    }

    /**
     * Lazy without synchronization; the adapter can be null on devices without Bluetooth, and
     * isBluetoothEnabled treats that as disabled.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(NONE) {
        val bluetooth = context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        bluetooth.adapter
    }
    private val locationManager: LocationManager = context.getSystemService(LOCATION_SERVICE) as LocationManager

    /**
     * Replaced by every non-empty forwardRideAction call, so status goes only to the most recent
     * caller.
     */
    private var statusCallback: ExternalRideServerStatusCallback? = null
    /**
     * Set only after the ride service is discovered; connectingGatt holds a connection that has
     * not reached that point yet.
     */
    private var externalServerGatt: BluetoothGatt? = null
    private var connectingGatt: BluetoothGatt? = null
    private var targetServer: String? = null
    /**
     * FIFO of pending writes, guarded by the instance lock in forwardRideAction and
     * executeQueueActions.
     */
    private val actionQueue = mutableListOf<ExternalRideServerAction>()
    /**
     * Stops repeated scan results for the same device from opening several connections at once.
     */
    private var isConnecting = false
    /**
     * Volatile because it is set on the writing thread and cleared from GATT callback threads.
     */
    @Volatile
    private var isWriting = false
    private var isBluetoothReceiverRegistered = false

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to STATE_OFF; the transitional TURNING states fall through
            // and are ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                BluetoothAdapter.STATE_OFF -> {
                    MelexUtilities.log?.i(TAG, "Bluetooth was disabled")
                    externalServerGatt?.close()
                    externalServerGatt = null
                    connectingGatt?.close()
                    connectingGatt = null
                    isConnecting = false
                    statusCallback?.onChange(ExternalRideServerStatus.DISCONNECTED)
                }
                BluetoothAdapter.STATE_ON -> {
                    MelexUtilities.log?.i(TAG, "Bluetooth was reactivated")
                    // startScan still requires the GPS provider, so turning Bluetooth back on with
                    // location off does not start a scan.
                    startScan()
                }
            }
        }
    }

    private fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter?.isEnabled ?: false
    }

    private fun isLocationEnabled(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(bluetoothGatt: BluetoothGatt?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {

                    MelexUtilities.log?.i(TAG, "Successfully connected to device")
                    // CONNECTED is reported before discovery; writes only begin after READY in
                    // onServicesDiscovered.
                    statusCallback?.onChange(ExternalRideServerStatus.CONNECTED)
                    bluetoothGatt?.discoverServices()
                    bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
                    isConnecting = false
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    MelexUtilities.log?.i(TAG, "Disconnected from device")
                    externalServerGatt?.close()
                    externalServerGatt = null
                    connectingGatt?.close()
                    connectingGatt = null
                    isConnecting = false
                    // Rescans for the same targetServer, so a dropped link reconnects on its own
                    // while Bluetooth stays on.
                    if (isBluetoothEnabled()) {
                        startScan()
                    }
                }
            }
        }

        override fun onServicesDiscovered(bluetoothGatt: BluetoothGatt?, status: Int) {
            bluetoothGatt ?: return
            bluetoothGatt.services.forEach {
                if (it.uuid == UUIDs.bleRideServerService) {
                    MelexUtilities.log?.i(TAG, "Discovered ride server service")
                    // Actions queued while connecting wait here; isWriting is reset so a write
                    // that was cut off by an earlier disconnect cannot block the queue.
                    externalServerGatt = bluetoothGatt
                    connectingGatt = null
                    isWriting = false
                    statusCallback?.onChange(ExternalRideServerStatus.READY)
                    executeQueueActions()
                }
            }
        }

        override fun onCharacteristicWrite(bluetoothGatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            // Clears the flag whatever the status is, so each completion, successful or not,
            // releases the next queued action.
            isWriting = false
            executeQueueActions()
        }

    }

    private val scanCallback = object: ScanCallback() {

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            result ?: return
            result.device ?: return
            val serviceFound = result.scanRecord?.serviceUuids?.find { it.uuid == UUIDs.bleRideServerService } != null
            // Both the advertised service UUID and an exact name match are required; devices that
            // advertise no name never match.
            if (!isConnecting && serviceFound && result.device.name != null && result.device.name == targetServer) {
                MelexUtilities.log?.i(TAG, "Found device", LogData().add("deviceName", result.device.name))
                connectToServer(result.device)
            }
        }

    }

    @Synchronized
    private fun connectToServer(device: BluetoothDevice) {
        // Checked again under the lock because onScanResult reads isConnecting without it.
        if (!isConnecting) {
            isConnecting = true
            MelexUtilities.log?.i(TAG, "Connecting to device...")
            statusCallback?.onChange(ExternalRideServerStatus.CONNECTING)
            connectingGatt = device.connectGatt(context, false, gattCallback)
        }
    }

    private fun startScan() {
        // SCANNING is reported only when the scan actually starts; otherwise the log records which
        // service was off.
        if (isBluetoothEnabled() && isLocationEnabled()) {
            MelexUtilities.log?.i(TAG, "Starting Scanner")
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
            statusCallback?.onChange(ExternalRideServerStatus.SCANNING)
        } else {
            MelexUtilities.log?.i(TAG, "Scanner not started because some services are disabled.", LogData().add("bluetooth", isBluetoothEnabled()).add("location", isLocationEnabled()))
        }
    }

    /**
     * Works through the action queue
     */
    @Synchronized
    private fun executeQueueActions() {
        // While a write is in flight this returns at once, and onCharacteristicWrite resumes the
        // queue.
        if (actionQueue.isEmpty() || isWriting) {
            return
        }

        // The action is removed before the lookups, so it is dropped if the service or
        // characteristic is missing.
        val action = actionQueue.removeAt(0)
        MelexUtilities.log?.i(TAG, "Executing next action in queue", LogData().add("characteristic", action))

        val service = externalServerGatt?.getService(UUIDs.bleRideServerService)

        if (service == null) {
            MelexUtilities.log?.w(TAG, "Could not find ride server service")
            return
        }

        // Only the unlock, power and drive characteristics are accepted; any other action UUID
        // ends this pass.
        val characteristic = when(action.action) {
            UUIDs.bleRideChrUnlock -> service.getCharacteristic(UUIDs.bleRideChrUnlock)
            UUIDs.bleRideChrPower -> service.getCharacteristic(UUIDs.bleRideChrPower)
            UUIDs.bleRideChrDrive -> service.getCharacteristic(UUIDs.bleRideChrDrive)
            else -> null
        }

        if (characteristic == null) {
            MelexUtilities.log?.w(TAG, "Unknown action in queue", LogData().add("characteristic", action))
            return
        }

        characteristic.value = action.value
        // Set before the write call so that a completion callback on another thread clears it
        // afterward rather than being overwritten.
        isWriting = true
        val success = externalServerGatt?.writeCharacteristic(characteristic) ?: false
        if (success) {
            MelexUtilities.log?.i(TAG, "Successfully executed action", LogData().add("characteristic", action))
            // Status is derived from the value just handed to the stack and is reported when the
            // write starts, not when the device confirms it.
            when (characteristic.uuid) {
                UUIDs.bleRideChrUnlock -> statusCallback?.onChange(ExternalRideServerStatus.UNLOCKED)
                UUIDs.bleRideChrPower -> {
                    // PWR_ON when isSet(0) holds on the written bytes; a null value reports
                    // PWR_OFF.
                    val powerStatus = characteristic?.value?.isSet(0) ?: false
                    statusCallback?.onChange(if (powerStatus) ExternalRideServerStatus.PWR_ON else ExternalRideServerStatus.PWR_OFF)
                }
                UUIDs.bleRideChrDrive -> characteristic?.value?.toInt()?.let {
                    // For example, a value that converts to 2 reports DRIVE_BACKWARD, while 0 or 3
                    // report DRIVE_NEUTRAL.
                    statusCallback?.onChange(when(it) {
                        1 -> ExternalRideServerStatus.DRIVE_FORWARD
                        2 -> ExternalRideServerStatus.DRIVE_BACKWARD
                        else -> ExternalRideServerStatus.DRIVE_NEUTRAL
                    })
                }
            }
        } else {
            // Cleared so that the recursion below can move on to the next action; ERROR is
            // reported once for each failed action.
            isWriting = false
            MelexUtilities.log?.i(TAG, "Could not execute characteristic", LogData().add("characteristic", action))
            statusCallback?.onChange(ExternalRideServerStatus.ERROR)
        }

        // After a started write, onCharacteristicWrite continues the queue. Otherwise recursion
        // continues in order until it is empty or a lookup returns early.
        if (actionQueue.isNotEmpty()) {
            executeQueueActions()
        }
    }

    /**
     * Checks for enabled ble and location services
     *
     * In best case the activity gets resumed in onActivityResult
     */
    fun checkBluetoothAndLocation(activity: Activity, requestCode: Int) {
        val locationEnabled = isLocationEnabled()

        if (!locationEnabled) {
            MelexUtilities.log?.i(TAG, "Location access is not enabled. Requesting...")
            // A low-power request with setAlwaysShow is only used to make the settings client
            // offer the system enable dialog.
            val locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_LOW_POWER)
            val locationSettingsBuilder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            locationSettingsBuilder.setAlwaysShow(true)

            val locationSettingsClient = LocationServices.getSettingsClient(activity)
            val locationSettingsTask = locationSettingsClient.checkLocationSettings(locationSettingsBuilder.build())
            locationSettingsTask.addOnCompleteListener {
                try {
                    // On success nothing further happens; only an ApiException leads to handling.
                    it.getResult(ApiException::class.java)
                } catch (e: ApiException) {
                    when (e.statusCode) {
                        LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                            MelexUtilities.log?.i(TAG, "Location not available on device")
                        }
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                            try {
                                MelexUtilities.log?.i(TAG, "Location resolution required. Starting...")
                                val resolvableApiException = e as ResolvableApiException
                                // The same requestCode is used for the Bluetooth prompt, so
                                // onResultCode receives both results without telling them apart.
                                resolvableApiException.startResolutionForResult(activity, requestCode)
                            } catch (sendEx: IntentSender.SendIntentException) {
                                MelexUtilities.log?.i(TAG, "Pending location request is unable to complete.")
                            }
                        }
                    }
                }
            }
        }

        // A null adapter gives null, not false, so devices without Bluetooth are never prompted.
        if (bluetoothAdapter?.isEnabled == false) {
            MelexUtilities.log?.i(TAG, "Bluetooth is disabled. Requesting...")
            val bluetoothEnableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            ActivityCompat.startActivityForResult(activity, bluetoothEnableIntent, requestCode, null)
        }
    }

    fun forwardRideAction(deviceName: String, actions: List<ExternalRideServerAction>, rideServerStatusCallback: ExternalRideServerStatusCallback) {

        // Returns before the status callback is replaced, so an empty call leaves the earlier
        // caller's callback in place.
        if (actions.isEmpty()) {
            MelexUtilities.log?.w(TAG, "Attempted to forward empty action list")
            return
        }

        this.statusCallback = rideServerStatusCallback
        synchronized(this) { actionQueue.addAll(actions) }

        // Registered once and kept until destroy unregisters it.
        if (!isBluetoothReceiverRegistered) {
            isBluetoothReceiverRegistered = true
            val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(bluetoothReceiver, filter)
        }

        if (externalServerGatt == null){
            MelexUtilities.log?.i(TAG, "No GATT connection found")
            // A pending connection to another device is dropped; for the same name it is kept, and
            // a new scan result cannot start a second one while isConnecting holds.
            if (targetServer != deviceName) {
                connectingGatt?.close()
                connectingGatt = null
                isConnecting = false
            }
            targetServer = deviceName
            startScan()
        }
        else if(targetServer != deviceName) {
            // Queued actions stay in place and are written to the new device once its service is
            // discovered.
            MelexUtilities.log?.i(TAG, "Target device has changed", LogData().add("oldDevice", targetServer).add("newDevice", deviceName))
            externalServerGatt?.close()
            externalServerGatt = null
            isConnecting = false
            targetServer = deviceName
            startScan()
        }

        else {
            // Already connected to the requested device, so the new actions are written without
            // scanning.
            executeQueueActions()
        }
    }

    /**
     * The action queue and target name are kept, so a later forwardRideAction call carries on with
     * any actions still pending.
     */
    fun destroy() {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        externalServerGatt?.close()
        externalServerGatt = null
        connectingGatt?.close()
        connectingGatt = null
        isConnecting = false
        if (isBluetoothReceiverRegistered) {
            context.unregisterReceiver(bluetoothReceiver)
        }
        isBluetoothReceiverRegistered = false
    }

    fun onResultCode(resultCode: Int) {
        // With two prompts sharing one request code, an OK for one may arrive while the other
        // service is still off; then no scan starts here, and the receiver restarts scanning when
        // Bluetooth turns on.
        if (resultCode == Activity.RESULT_OK) {
            if (isLocationEnabled() && isBluetoothEnabled()) {
                MelexUtilities.log?.i(TAG, "Bluetooth and GPS were enabled.")
                startScan()
            }
        } else {
            MelexUtilities.log?.i(TAG, "Required service was denied. Closing")
            destroy()
            // Reported after destroy, which leaves statusCallback in place, so the caller still
            // receives SERVICE_DENIED.
            statusCallback?.onChange(ExternalRideServerStatus.SERVICE_DENIED)
        }
    }

}
