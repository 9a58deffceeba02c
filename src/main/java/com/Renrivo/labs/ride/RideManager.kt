/*
 * Connects to a vehicle's motor and battery controllers over Bluetooth LE, and also runs a local
 * GATT server that remote clients can write commands to. The client side scans for the ride
 * advertisement UUIDs and connects to requested addresses. It gives each link a motor or battery
 * role from its discovered services, then runs a chain of initial reads and notification enables,
 * one step per completion callback. All reads, writes and notifications pass through
 * onCharacteristicUpdate, which decodes payloads into cached state and forwards them to the
 * callbacks. The setters edit that cached state and write it back to the motor.
 */
package com.renrivo.labs.ride

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.ParcelUuid

import androidx.core.app.ActivityCompat

import com.renrivo.loggerInterface.LogData
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.extensions.clear
import com.renrivo.utilities.helper.extensions.isSet
import com.renrivo.utilities.helper.extensions.set
import com.renrivo.utilities.helper.extensions.toggle
import com.renrivo.utilities.helper.extensions.toInt

import java.util.UUID

import kotlin.LazyThreadSafetyMode

/**
 * Built only through the companion, whose SingletonHolder base receives the private constructor
 * reference. Every callback object below reads and writes the same fields of this one object.
 */
class RideManager private constructor(
    context: Context
) {
    /**
     * get hands back getInstance's result for the context. tryGet hands back tryGetInstance's
     * possibly null result and reports initError when it is null.
     */
    companion object : SingletonHolder<RideManager, Context>(::RideManager) {
        /**
         * Source tags passed to onCharacteristicUpdate. They only appear in its log output and
         * never change how a value is decoded.
         */
        private const val SOURCE_WRITE = 0
        private const val SOURCE_READ = 1
        private const val SOURCE_NOTIFY = 2

        /**
         * Fully qualified class name, used as the tag by every log call in this class.
         */
        private val TAG = RideManager::class.java.name

        @JvmStatic
        fun get(context: Context) = getInstance(context)

        @JvmStatic
        fun tryGet(context: Context): RideManager? {
            val instance = tryGetInstance(context)
            // The error is reported only when there is no instance and an initialization error was
            // recorded. It goes once to the shared logger and again to standard output with its
            // stack trace, and the null is still returned.
            if (instance == null && initError != null) {
                MelexUtilities.log?.e(TAG, initError!!)
                println("ERROR: ${initError?.message}")
                initError?.printStackTrace()
            }
            return instance
        }
    }

    /**
     * Kept for connectGatt and openGattServer, which both need a Context.
     */
    private var context: Context = context

    /**
     * Fetched at construction. startServer, startAdvertising and stopAdvertising use it directly
     * rather than the lazy adapter below.
     */
    private var bluetoothManager: BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * On first access this fetches the BluetoothManager again and caches its adapter, which is
     * null on hardware without Bluetooth. Every client-side use goes through ?. for that case.
     * NONE mode adds no locking around the first access.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(mode = LazyThreadSafetyMode.NONE) {
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * Addresses the caller asked to connect to; the scan opens connections only to these. No
     * method in this class removes an entry. The list also serves as the lock for all three
     * address lists, in the scan callback and in connection state changes.
     */
    private val connectToDeviceAddresses = ArrayList<String>(0)
    /**
     * Addresses that have had a connect started from a scan match, with no CONNECTED or
     * DISCONNECTED event yet. It keeps repeated scan results for the same device from starting a
     * second connect.
     */
    private val connectionPending = ArrayList<String>(0)
    /**
     * Addresses whose GATT link reported STATE_CONNECTED and has not disconnected since.
     */
    private val connectedDevices = ArrayList<String>(0)

    /**
     * Replaced by each connectToDevice, connectToDevices and registerDeviceConnectionCallback
     * call. notifyAndCheck dereferences it with !! when a target device shows up in the scan.
     */
    var connectionCallback: DeviceConnectionCallback? = null
    /**
     * Receives scan results for matching devices that are not in the target list. stopDeviceScan
     * clears it.
     */
    var listDevicesCallback: ListDevicesCallback? = null
    var stateCallback: DeviceStateCallback? = null

    /**
     * Set by close(keepClosed) and reset by every startScanner call. It is read on disconnect to
     * decide whether scanning restarts.
     */
    private var shouldClose = false

    /**
     * Assigned only in onServicesDiscovered and cleared by the matching reset.
     * initializeController and onCharacteristicUpdate pick their branch by comparing the incoming
     * gatt with these two.
     */
    private var gattMotor: BluetoothGatt? = null
    private var gattBattery: BluetoothGatt? = null

    /**
     * Stamped when motor services are discovered. The reset methods do not clear it.
     */
    private var connectedToMotorSince: Long? = null

    /**
     * -1 means not received yet. Both come from the battery controller, and the voltage can also
     * arrive inside the motor's odometer characteristic.
     */
    private var batteryVoltage = -1
    private var batteryPercentage = -1

    /**
     * Progress of the battery chain. Each initial flag is set when its read completes, each notify
     * flag when its descriptor write succeeds, and batteryInitFinalized on the call after all four
     * are done.
     */
    private var initialBatPercentageStateRead = false
    private var initialBatVoltageStateRead = false
    private var batteryInitFinalized = false

    private var notifyBatPercentageEnabled = false
    private var notifyBatVoltageEnabled = false

    /**
     * Bit 0 -> power on / off
     */
    private var powerState: ByteArray = ByteArray(1)

    /** 00 -> Neutral
     * 01 -> forward
     * 02 -> reverse
     */
    private var driveState: ByteArray = ByteArray(1)

    /**
     * 0 -> Parking light
     * 1 -> low beam
     * 2 -> speed limit
     * 3 -> heater
     * 4 -> set to reset the trip indicator
     * 5 -> hazard lights
     */
    private var auxState: ByteArray = ByteArray(1)

    /**
     * 0 -> break fluid
     * 1 -> turn indicator right
     * 2 -> turn indicator left
     * 3 -> high beam
     * 4 -> low beam
     * 5 -> handbrake
     * 6 -> motor temp
     */
    private var indicatorState: ByteArray = ByteArray(2)

    /**
     * Motor chain flags follow the same pattern as the battery ones. The speed, power and aux
     * flags are declared further down.
     */
    private var initialIndicatorStateRead = false

    private var notifyIndicatorsEnabled = false

    private var initialDriveStateRead = false
    private var notifyDriveEnabled = false

    /**
     * Size should be 14
     *
     * Bytes 0 - 1   -> Battery Voltage
     * Bytes 2 - 5   -> Speed
     * Bytes 6 - 9   -> Odometer
     * Bytes 10 - 13 -> Trip
     */
    private var odoState = ByteArray(14)

    private var initialOdoStateRead = false

    private var notifyOdoEnabled = false

    /**
     * Set once the last motor notification is enabled. After that initializeMotorController
     * returns at once, although it is still called after every motor update.
     */
    private var motorInitFinalized = false

    /**
     * Receives the unlock event when a client writes the unlock characteristic on the local GATT
     * server.
     */
    private var serverCallback: DeviceUnlockCallback? = null

    /**
     * Inverse of isEnabled, used only by checkBluetoothEnabled.
     */
    private fun isDisabled(bluetoothAdapter: BluetoothAdapter) =
        !bluetoothAdapter.isEnabled

    /**
     * Checks the connection state of the motor. We should check for the bleRideSvcTelemetry uuid
     *
     *  @return True if we are connected and can read/write to motor characteristics
     */
    fun isMotorConnectionActive(): Boolean {
        // True only when gattMotor is set and its discovered services include the telemetry
        // service. gattMotor is assigned after discovery finds that service, so a link that is
        // still connecting or discovering gives false.
        return gattMotor?.let { gatt ->
            gatt.getService(UUIDs.bleRideSvcTelemetry) != null
        } ?: false
    }

    /**
     *  Calculates the time since we connected to the motor.
     *
     *  @return The time since connected to motor service, in milliseconds
     */
    fun getTimeSinceConnected(): Long {
        // Example: discovery stamped at 10000 ms and the clock now reads 12500 ms gives 2500.
        // Returns 0 before any motor discovery. The stamp is not cleared on disconnect, so after a
        // disconnect the value keeps counting from the last discovery.
        return if (connectedToMotorSince == null) {
            0L
        } else (
                System.currentTimeMillis() - this.connectedToMotorSince!!
                )
    }

    private fun resetInitVars() {
        resetInitVarsBattery()
        resetInitVarsMotor()
    }

    /**
     * Returns the battery side to its pre-discovery state and drops gattBattery. Later callbacks
     * from the old link then fall to the unknown-device branches.
     */
    private fun resetInitVarsBattery() {
        notifyBatPercentageEnabled = false
        notifyBatVoltageEnabled = false
        initialBatPercentageStateRead = false
        initialBatVoltageStateRead = false
        batteryVoltage = -1
        batteryPercentage = -1
        batteryInitFinalized = false
        gattBattery = null
    }

    /**
     * Same for the motor side. Clearing every notify and initial flag makes the next discovery
     * restart the chain from the odometer read.
     */
    private fun resetInitVarsMotor() {
        notifyOdoEnabled = false
        notifySpeedEnabled = false
        notifyPowerEnabled = false
        notifyIndicatorsEnabled = false
        notifyDriveEnabled = false
        notifyAuxEnabled = false

        initialOdoStateRead = false
        initialSpeedStateRead = false
        initialPowerStateRead = false
        initialIndicatorStateRead = false
        initialDriveStateRead = false
        initialAuxStateRead = false

        motorInitFinalized = false
        gattMotor = null
    }

    /**
     * Enabling takes two steps. setCharacteristicNotification only turns on local delivery, and
     * writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor asks the peripheral
     * to send. The write completes in onDescriptorWrite, which sets the notify flag and moves the
     * chain on. If the service or characteristic is absent, nothing is issued and no callback
     * follows.
     */
    private fun enableNotification(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
        val charForRead = gatt.getService(svcUUID)?.getCharacteristic(charUUID)
        charForRead?.let { chr ->
            gatt.setCharacteristicNotification(chr, true)
            val descriptor =
                chr.getDescriptor(UUIDs.bleClientCharacteristicConfigUUID)

            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)

        }
    }

    /**
     * Continues the initialization sequence of the controller the gatt belongs to
     */
    private fun initializeController(gatt: BluetoothGatt) {
        // Picks the chain by comparing with the two stored links. A gatt that is neither, such as
        // one from a link that has since been reset, is only logged and its chain is not
        // continued.
        if (gatt == gattMotor) {
            initializeMotorController(gatt)

        } else if (gatt == gattBattery) {
            initializeBatteryController(gatt)
        } else {
            MelexUtilities.log?.w(TAG, "initializeController - unknown Controller", LogData().add("name", gatt.device.name).add("address", gatt.device.address))
        }
    }

    /**
     * Runs one step per call: the first unfinished one of percentage read, voltage read,
     * percentage notification and voltage notification. A BluetoothGatt accepts only one pending
     * operation at a time, so each completion callback calls back in rather than issuing all steps
     * at once. Example: after the percentage read, its flag is set and the next call issues the
     * voltage read.
     */
    private fun initializeBatteryController(gatt: BluetoothGatt) {

        // Once the chain is finished, later updates that call in return here without issuing
        // anything.
        if (batteryInitFinalized) return

        if (!initialBatPercentageStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleBatteryService,
                UUIDs.bleBatteryChrPercentage
            )
        } else if (!initialBatVoltageStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleBatteryService,
                UUIDs.bleRideChrBatVoltage
            )
        } else if (!notifyBatPercentageEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleBatteryService,
                UUIDs.bleBatteryChrPercentage
            )
        } else if (!notifyBatVoltageEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleBatteryService,
                UUIDs.bleRideChrBatVoltage
            )
        } else {
            batteryInitFinalized = true
        }
    }

    /**
     * Same one-step-per-call chain for the motor. Six initial reads (odometer, speed, power,
     * indicators, drive, aux) come first, then notifications in that same order. Reads advance
     * through onCharacteristicUpdate and notification enables through onDescriptorWrite. A read or
     * descriptor write with a failure status is only logged, so the chain waits at that step until
     * the link is discovered again.
     */
    private fun initializeMotorController(gatt: BluetoothGatt) {
        if (motorInitFinalized) return

        if (!initialOdoStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrOdo
            )
        } else if (!initialSpeedStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrSpeed
            )
        } else if (!initialPowerStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrPower
            )
        } else if (!initialIndicatorStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrIndicators
            )
        } else if (!initialDriveStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrDrive
            )
        } else if (!initialAuxStateRead) {
            readCharacteristic(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrAux
            )
        } else if (!notifyOdoEnabled) {
            // Reaching this branch means all six initial reads have completed, so the cached state
            // and callbacks hold current values before live updates begin.
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrOdo
            )
        } else if (!notifySpeedEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrSpeed
            )
        } else if (!notifyPowerEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrPower
            )
        } else if (!notifyIndicatorsEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrIndicators
            )
        } else if (!notifyDriveEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrDrive
            )
        } else if (!notifyAuxEnabled) {
            enableNotification(
                gatt,
                UUIDs.bleRideSvcTelemetry,
                UUIDs.bleRideChrAux
            )
        } else {
            // Set only on the call that follows the completed aux descriptor write.
            motorInitFinalized = true
        }
    }

    /**
     * Issues an asynchronous read whose value arrives in onCharacteristicRead. If the service or
     * characteristic is missing, nothing is sent, no callback follows and the chain does not move.
     */
    private fun readCharacteristic(gatt: BluetoothGatt, svcUUID: UUID, charUUID: UUID) {
        val chrForRead = gatt.getService(svcUUID)?.getCharacteristic(charUUID)
        chrForRead?.let { chr ->
            gatt.readCharacteristic(chr)
        }
    }

    private fun startScanner() {
        // Starting a scan re-arms reconnection: a later disconnect restarts scanning until
        // close(true) sets this flag again.
        shouldClose = false
        MelexUtilities.log?.v(TAG, "startScanner")
        // Silently skipped when there is no adapter or no LE scanner, for example while Bluetooth
        // is off. The scan has no filter; matching happens in onScanResult.
        bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
            scanner.startScan(scanCallback)
        }
    }

    /**
     * Shared by startScanner and stopDeviceScan, because stopScan needs the same callback instance
     * that started the scan.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanFailed(errorCode: Int) {
            MelexUtilities.log?.w(TAG, "onScanFailed: $errorCode")
        }

        // Batch results are only logged and never reach the connection or listing logic.
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { result ->
                MelexUtilities.log?.v(TAG, "onBatchScanResults: ${result.device.name}")
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // A result counts only when one of its advertised service UUIDs equals either ride
            // advertisement UUID. Results without a device or a scan record are dropped.
            if (result != null && result.device != null && result.scanRecord != null) {
                var found = false
                try {
                    val scanRecord = result.scanRecord
                    if (scanRecord?.serviceUuids != null && scanRecord.serviceUuids.isNotEmpty()) {
                        for (parcelUuid in scanRecord.serviceUuids) {
                            // found is overwritten on each pass, so the break is what keeps a
                            // match from being reset by a later UUID.
                            found = parcelUuid.uuid == UUIDs.bleRideAdvMelex378 || parcelUuid.uuid == UUIDs.bleRideAdvMelex378Bat
                            if (found) break
                        }
                    }
                } catch (e: Exception) {
                    MelexUtilities.log?.w(
                        TAG,
                        e,
                        "onScanResult",
                        LogData().add("callbackType", callbackType)
                    )
                }
                if (!found) {
                    // no Melex device found while checking service uuid, skip this device scan result
                    return
                }

                // From API 26 the result exposes isConnectable, and non-connectable advertisements
                // are ignored. On older versions every matching result is passed on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    MelexUtilities.log?.v(
                        TAG,
                        "onScanResult: ${result.device?.name} - ${result.device?.address} (${result.isConnectable}))"
                    )
                    if (result.isConnectable) {
                        notifyAndCheck(result)
                    }
                } else {
                    MelexUtilities.log?.v(
                        TAG,
                        "onScanResult: ${result.device?.name} - ${result.device?.address}"
                    )
                    notifyAndCheck(result)
                }
            }
        }

        // Each result is handled under the list lock. A target address that is neither pending nor
        // connected is marked pending and connected to, and a target already pending or connected
        // is ignored. Any other address goes to listDevicesCallback. Marking pending before
        // connecting stops repeated results for one device from opening several connections.
        private fun notifyAndCheck(result: ScanResult) {
            synchronized(connectToDeviceAddresses) {
                if (connectToDeviceAddresses.contains(result.device.address)) {
                    if (!connectionPending.contains(result.device.address) &&
                        !connectedDevices.contains(result.device.address)) {
                        connectionPending.add(result.device.address)
                        // connectToDevice stores the same callback again, so the last registered
                        // connection callback stays in effect.
                        connectToDevice(result.device, connectionCallback!!)
                    }
                } else {
                    listDevicesCallback?.onResult(result.device)
                }
            }
        }
    }


    /**
     * Bluetooth GATT event callbacks
     */
    private val gattCallback = object : BluetoothGattCallback() {

        // Characteristic notification
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?
        ) {
            // Live notifications are decoded by the same routine as reads and writes.
            if (gatt != null && characteristic != null) {
                onCharacteristicUpdate(gatt, characteristic, SOURCE_NOTIFY)
            } else {
                MelexUtilities.log?.w(
                    TAG, "gattCallback - onCharacteristicChanged failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("char", characteristic?.uuid)
                )
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            // Discovery runs after each STATE_CONNECTED. Only a successful discovery gives the
            // link a role; a failed one is logged and the link stays connected without a role.
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onServicesDiscovered", LogData().add("name", gatt.device.name))

                // 1 is motor, 2 is battery and -1 is neither. The first service in discovery order
                // that matches either UUID decides, so a link exposing both takes the role of
                // whichever comes first.
                var deviceType = -1
                for (service in gatt.services) {
                    if (service.uuid == UUIDs.bleRideSvcTelemetry) {
                        deviceType = 1
                        break
                    }
                    if (service.uuid == UUIDs.bleBatteryService) {
                        deviceType = 2
                        break
                    }
                }

                when (deviceType) {
                    1 -> {
                        // A second motor link replaces the first after this warning, and the older
                        // link's later callbacks fall to the unknown branches.
                        if (gattMotor != null) {
                            MelexUtilities.log?.w(TAG, "onServicesDiscovered - gattMotor != null")
                        }
                        // The reset must come before the assignment, because resetInitVarsMotor
                        // also clears gattMotor.
                        resetInitVarsMotor()

                        gattMotor = gatt
                        connectedToMotorSince = System.currentTimeMillis()
                        // Starts the motor chain with the odometer read.
                        initializeMotorController(gatt)

                        // Inform anyone waiting for the connection to this device
                        connectionCallback?.onMotorServiceDiscovered()
                    }
                    2 -> {
                        if (gattBattery != null) {
                            MelexUtilities.log?.w(TAG, "onServicesDiscovered - gattBattery != null")
                        }
                        // Same order for the battery: the reset clears gattBattery, so it runs
                        // before the assignment.
                        resetInitVarsBattery()
                        gattBattery = gatt
                        initializeBatteryController(gatt)
                    }
                }
            } else {
                MelexUtilities.log?.w(TAG, "gattCallback - onServicesDiscovered failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status))
            }
        }


        // Characteristic reads
        override fun onCharacteristicRead(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // Only successful reads are decoded. A failed read is logged and the init chain does
            // not advance.
            if (gatt != null && characteristic != null && status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicUpdate(gatt, characteristic, SOURCE_READ)
            } else {
                MelexUtilities.log?.w(
                    TAG, "gattCallback - onCharacteristicRead failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                        .add("characteristic", characteristic?.uuid)
                )
            }
        }

        // Characteristic writes
        override fun onCharacteristicWrite(
            gatt: BluetoothGatt?,
            characteristic: BluetoothGattCharacteristic?,
            status: Int
        ) {
            // A confirmed write is decoded like a read, so the state callbacks also fire for
            // values sent by the set and toggle methods.
            if (gatt != null && characteristic != null && status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicUpdate(gatt, characteristic, SOURCE_WRITE)
            } else {
                MelexUtilities.log?.w(
                    TAG, "gattCallback - onCharacteristicWrite failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                        .add("characteristic", characteristic?.uuid)
                )
            }
        }

        // Descriptor writes
        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            desc: BluetoothGattDescriptor?,
            status: Int
        ) {
            if (gatt != null && desc != null && status == BluetoothGatt.GATT_SUCCESS) {
                // Maps the descriptor's characteristic to its notify flag, then resumes the chain
                // of the link's role. A descriptor on any other characteristic sets no flag, so
                // the chain issues the same step again.
                when (desc.characteristic.uuid) {
                    UUIDs.bleRideChrSpeed -> {
                        notifySpeedEnabled = true
                    }
                    UUIDs.bleRideChrOdo -> {
                        notifyOdoEnabled = true
                    }
                    UUIDs.bleRideChrIndicators -> {
                        notifyIndicatorsEnabled = true
                    }
                    UUIDs.bleRideChrPower -> {
                        notifyPowerEnabled = true
                    }
                    UUIDs.bleRideChrDrive -> {
                        notifyDriveEnabled = true
                    }
                    UUIDs.bleRideChrAux -> {
                        notifyAuxEnabled = true
                    }
                    UUIDs.bleBatteryChrPercentage -> {
                        notifyBatPercentageEnabled = true
                    }
                    UUIDs.bleRideChrBatVoltage -> {
                        notifyBatVoltageEnabled = true
                    }
                }
                initializeController(gatt)
                MelexUtilities.log?.v(
                    TAG,
                    "gattCallback - onDescriptorWrite: ${desc.characteristic.uuid}"
                )
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onDescriptorWrite failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                        .add("descriptor", desc?.uuid)
                )
            }
        }

        // Descriptor read
        override fun onDescriptorRead(
            gatt: BluetoothGatt?,
            desc: BluetoothGattDescriptor?,
            status: Int
        ) {
            if (gatt != null && desc != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onDescriptorRead")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onDescriptorRead failed",
                    LogData().add("status", status).add("gattMotor", gatt?.device?.name)
                        .add("descriptor", desc?.uuid)
                )
            }
        }

        // PHY, RSSI, MTU and reliable-write results below are only logged and change no state.
        override fun onPhyRead(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onPhyRead")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onPhyRead failed",
                    LogData().add("status", status).add("gattMotor", gatt?.device?.name)
                        .add("txPhy", txPhy).add("rxPhy", rxPhy)
                )
            }
        }

        override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onPhyUpdate")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onPhyUpdate failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                        .add("txPhy", txPhy).add("rxPhy", rxPhy)
                )
            }
        }

        // Connection state changed
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            // Without a gatt there is no address to update, so the event is only logged.
            if (gatt == null) {
                MelexUtilities.log?.w(
                    TAG, "gattCallback - onConnectionStateChange failed",
                    LogData().add("status", status).add("newState", newState)
                )
                return
            }

            // The role is looked up before the resets below clear gattMotor or gattBattery, so the
            // log line still names the role of a disconnecting link.
            val name = when(gatt) {
                gattMotor -> "gattMotor"
                gattBattery -> "gattBattery"
                else -> "unknown"
            }

            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Moves the address from pending to connected under the same lock that
                    // notifyAndCheck uses.
                    synchronized(connectToDeviceAddresses) {
                        connectionPending.remove(gatt.device.address)
                        connectedDevices.add(gatt.device.address)
                    }
                    // The result arrives in onServicesDiscovered, which assigns the role and
                    // starts initialization.
                    gatt.discoverServices()
                    connectionCallback?.onConnectionStateChanged(true, gatt.device.name, gatt.device.address)

                    // Stops scanning once every target address is connected, which also clears
                    // listDevicesCallback. Example: targets A and B with only A connected gives 1
                    // against 2, so scanning continues. With an empty target list both are 0, so
                    // any connection stops the scan.
                    val allConnected = synchronized(connectToDeviceAddresses) {
                        connectToDeviceAddresses.count { connectedDevices.contains(it) } == connectToDeviceAddresses.size
                    }
                    if (allConnected) {
                        stopDeviceScan()
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Drops the role and its flags for this link. A gatt with no role leaves both
                    // sides untouched.
                    if (gatt == gattMotor) {
                        resetInitVarsMotor()
                    } else if (gatt == gattBattery) {
                        resetInitVarsBattery()
                    }

                    // Removing the address from both lists lets notifyAndCheck connect again when
                    // the device next appears in the scan.
                    synchronized(connectToDeviceAddresses) {
                        connectedDevices.remove(gatt.device.address)
                        connectionPending.remove(gatt.device.address)
                    }
                    connectionCallback?.onConnectionStateChanged(false, gatt.device.name, gatt.device.address)

                    // Releases this BluetoothGatt. A reconnection through the scan gets a new one
                    // from connectGatt.
                    gatt.close()

                    // When closed should stay closed, otherwise restart scan
                    if(!shouldClose) {
                        // startScanner itself sets shouldClose back to false.
                        startScanner()
                    }
                }
            }

            val newStateDescription = when (newState) {
                BluetoothProfile.STATE_DISCONNECTED -> "DISCONNECTED"
                BluetoothProfile.STATE_CONNECTED -> "CONNECTED"
                BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
                BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
                else -> "UNKNOWN ($newState)"
            }


            MelexUtilities.log?.i(
                TAG, "GATT connection state changed",
                LogData().add("device", name).add("status", newStateDescription).add("address", gatt.device.address)
            )

            // Clears gattMotor for any state other than connected on the motor link, such as
            // CONNECTING or DISCONNECTING, not only on disconnect. The battery link is not cleared
            // here.
            if (newState != BluetoothProfile.STATE_CONNECTED && gatt == gattMotor) {
                gattMotor = null
            }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onReadRemoteRssi: $rssi")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onReadRemoteRssi failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                )
            }
        }

        override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onMtuChanged")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onMtuChanged failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                        .add("txPhy", mtu)
                )
            }
        }

        override fun onReliableWriteCompleted(gatt: BluetoothGatt?, status: Int) {
            if (gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                MelexUtilities.log?.v(TAG, "gattCallback - onReliableWriteCompleted")
            } else {
                MelexUtilities.log?.w(
                    TAG,
                    "gattCallback - onReliableWriteCompleted failed",
                    LogData().add("gattMotor", gatt?.device?.name).add("status", status)
                )
            }
        }
    }

    /**
     * Updates the characteristic values when they are read, written or notified
     */
    private fun onCharacteristicUpdate(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        source: Int
    ) {
        // Decoding is chosen first by the link's role, then by characteristic UUID. Each branch
        // sets its initial flag even when the payload was empty, so an empty read still counts as
        // received. The end of each role branch calls its initializer to continue or finish the
        // chain.
        if (gatt == gattMotor) {
            when (characteristic.uuid) {
                UUIDs.bleRideChrSpeed -> {
                    if (characteristic.value != null && characteristic.value.isNotEmpty()) {
                        // Only the first byte is used, and it is passed on as a signed Byte; a raw
                        // 0x96 reaches onSpeedChange as -106.
                        val speed = characteristic.value[0]
                        stateCallback?.onSpeedChange(speed)
                    }
                    initialSpeedStateRead = true
                }
                UUIDs.bleRideChrOdo -> {
                    // Bytes 0  + 1
                    if (characteristic.value?.size != 0) {
                        // The payload is big-endian and is indexed up to byte 13, so it relies on
                        // the full 14-byte layout described at odoState. Masking with 0xFF before
                        // shifting strips each Byte's sign. Example: bytes 0x01, 0x2C give voltage
                        // 300, and bytes 2 to 5 of 00 00 01 F4 give speed 500.
                        val voltage =
                            (characteristic.value[0].toLong() and 0xFFL shl 8  or //V0
                                    (characteristic.value[1].toLong() and 0xFFL)) //V1

                        val speed =
                            (characteristic.value[2].toLong() and 0xFFL shl 24 or //S0
                                    (characteristic.value[3].toLong() and 0xFFL shl 16) or //S1
                                    (characteristic.value[4].toLong() and 0xFFL shl 8) or //S2
                                    (characteristic.value[5].toLong() and 0xFFL)) //S3

                        val odoMeter =
                            (characteristic.value[6].toLong() and 0xFFL shl 24 or //O0
                                    (characteristic.value[7].toLong() and 0xFFL shl 16) or //O1
                                    (characteristic.value[8].toLong() and 0xFFL shl 8) or //O2
                                    (characteristic.value[9].toLong() and 0xFFL)) //O3

                        val trip =
                            (characteristic.value[10].toLong() and 0xFFL shl 24 or //T0
                                    (characteristic.value[11].toLong() and 0xFFL shl 16) or //T1
                                    (characteristic.value[12].toLong() and 0xFFL shl 8) or //T2
                                    (characteristic.value[13].toLong() and 0xFFL)) //T3

                        // The 32-bit values are assembled as Long and narrowed with toInt, so a
                        // value with the top bit set, such as FF FF FF FE, arrives as -2.
                        stateCallback?.onOdometerChanged(speed.toInt(), odoMeter.toInt(), trip.toInt())

                        // Forward the battery voltage when it is valid and has changed
                        if (voltage != 0xFFFFL && voltage != batteryVoltage.toLong()) {
                            // 0xFFFF is treated as no reading. batteryVoltage starts at -1, so the
                            // first valid voltage always differs and is forwarded, with the
                            // percentage still -1 if the battery controller has not reported yet.
                            batteryVoltage = voltage.toInt()
                            stateCallback?.onBatteryStateChanged(batteryVoltage, batteryPercentage)
                        }
                    }
                    initialOdoStateRead = true
                }
                UUIDs.bleRideChrPower -> {
                    if (characteristic.value?.size != 0) {
                        // The copy separates the cached state from the characteristic's array. The
                        // toggle methods later edit this copy and write it back.
                        powerState = characteristic.value.copyOf()
                        MelexUtilities.log?.v(TAG, "BleRideChrPower: $source", LogData().add("power", powerState.isSet(0)))
                        // Bit 0 of the first byte is the power flag passed on.
                        stateCallback?.onPowerStateChange(powerState.isSet(0))
                    }
                    initialPowerStateRead = true
                }
                UUIDs.bleRideChrDrive -> {
                    if (characteristic.value?.size != 0) {
                        driveState = characteristic.value.copyOf()
                        // Bits 0 and 1 of the first byte go to DriveState.fromBits. setDriveMode
                        // writes the mode as a plain number, so written value 2 has bit 1 set and
                        // bit 0 clear.
                        val state = DriveState.fromBits(
                            driveState.isSet(0),
                            driveState.isSet(1)
                        )
                        MelexUtilities.log?.v(
                            TAG,
                            "BleRideChrDrive: $source",
                            LogData()
                                .add("state", state)
                                .add("low", driveState.isSet(0))
                                .add("high", driveState.isSet(1))
                        )
                        stateCallback?.onDriveStateChange(state)
                    }
                    initialDriveStateRead = true
                }
                UUIDs.bleRideChrAux -> {
                    if (characteristic.value?.size != 0) {
                        // The motor's bytes replace auxState, so local toggles and the trip-reset
                        // bit from resetTrip now take whatever the motor reports.
                        auxState = characteristic.value.copyOf()
                        MelexUtilities.log?.v(
                            TAG, "BleRideChrAux: $source",
                            LogData()
                                .add("parking light", auxState.isSet(0))
                                .add("low beam", auxState.isSet(1))
                                .add("limit", auxState.isSet(2))
                                .add("heater", auxState.isSet(3))
                                .add("hazard", auxState.isSet(5))
                        )
                        // Bit 4, the trip reset, is not passed to the callback.
                        stateCallback?.onAuxStateChanged(auxState.isSet(0), auxState.isSet(1), auxState.isSet(2), auxState.isSet(3), auxState.isSet(5))
                    }
                    initialAuxStateRead = true
                }
                UUIDs.bleRideChrIndicators -> {
                    if (characteristic.value?.size != 0) {
                        // Indicator bits 0 to 6 are read from this copy and passed to the callback
                        // in that order.
                        indicatorState = characteristic.value.copyOf()
                        MelexUtilities.log?.v(
                            TAG, "BleRideChrIndicators: $source",
                            LogData()
                                .add("break fluid", indicatorState.isSet(0))
                                .add("turn indicator right", indicatorState.isSet(1))
                                .add("turn indicator left", indicatorState.isSet(2))
                                .add("high beam", indicatorState.isSet(3))
                                .add("low beam", indicatorState.isSet(4))
                                .add("handbrake", indicatorState.isSet(5))
                                .add("motor temp", indicatorState.isSet(6))
                        )
                        stateCallback?.onIndicatorChanged(indicatorState.isSet(0), indicatorState.isSet(1), indicatorState.isSet(2), indicatorState.isSet(3), indicatorState.isSet(4), indicatorState.isSet(5), indicatorState.isSet(6))
                    }
                    initialIndicatorStateRead = true
                }
                else -> MelexUtilities.log?.v(
                    TAG, "onCharacteristicUpdate - source: $source",
                    LogData().add("characteristic", characteristic.uuid).add("source", source))
            }
            // Called after every motor update, including live notifications. Once the chain has
            // finished it returns at once.
            initializeMotorController(gatt)
        } else if (gatt == gattBattery) {
            when (characteristic.uuid) {
                UUIDs.bleBatteryChrPercentage -> {
                    if (characteristic.value?.size != 0) {
                        MelexUtilities.log?.v(
                            TAG,
                            "BleBatteryChrPercentage: ${characteristic.value[0]}"
                        )
                        // Example: raw 0x64 gives 100. The byte is signed, so a raw value above
                        // 0x7F comes out negative, and the toByte and toInt round trip keeps that
                        // same number.
                        batteryPercentage = characteristic.value[0].toInt()
                        val pct = batteryPercentage.toByte()
                        stateCallback?.onBatteryStateChanged(batteryVoltage, pct.toInt())
                    }
                    initialBatPercentageStateRead = true
                }
                UUIDs.bleRideChrBatVoltage -> {
                    if (characteristic.value?.size != 0) {
                        // Big-endian 16-bit value with both bytes masked: 0x0F, 0xA0 give 4000.
                        // Unlike the odometer path, it is stored and forwarded even when unchanged
                        // or 0xFFFF.
                        val voltage =
                            (characteristic.value[0].toInt() and 0xFF shl 8 or (characteristic.value[1].toInt() and 0xFF))
                        MelexUtilities.log?.v(TAG, "BleRideChrBatVoltage: $voltage")
                        batteryVoltage = voltage
                        stateCallback?.onBatteryStateChanged(voltage, batteryPercentage)
                    }
                    initialBatVoltageStateRead = true
                }
                else -> MelexUtilities.log?.v(
                    TAG,
                    "onBatteryCharacteristicChanged - source: $source",
                    LogData().add("characteristic", characteristic.uuid).add("source", source)
                )
            }
            // Continues or finishes the battery chain, as the motor branch does.
            initializeBatteryController(gatt)
        } else {
            // Updates from a link with no role, such as one replaced or reset, are logged and
            // dropped.
            MelexUtilities.log?.w(TAG, "onCharacteristicUpdate - unknown device",
                LogData().add("name", gatt.device.name).add("characteristic", characteristic.uuid).add(
                    "source",
                    source
                ))
        }
    }

    /**
     * Speed, power and aux flags of the motor chain. resetInitVarsMotor clears them together with
     * the others.
     */
    private var initialSpeedStateRead = false
    private var notifySpeedEnabled = false
    private var initialPowerStateRead = false
    private var notifyPowerEnabled = false
    private var initialAuxStateRead = false
    private var notifyAuxEnabled = false

    /**
     * Registers the callback for changes in the device state
     *
     * @param callback called on changes to device state
     */
    fun registerStateCallback(callback: DeviceStateCallback) {
        // Replaces any earlier listener; only one state callback is held at a time.
        this.stateCallback = callback
    }

    /**
     * Start scanning for bluetooth LE devices, devices found will be passed to the [ListDevicesCallback]
     *
     * @param callback called on devices found, onResult(BluetoothDevice)
     */
    fun scanForDevices(callback: ListDevicesCallback) {
        MelexUtilities.log?.v(TAG, "scanForDevices")

        // When the adapter is missing or off, the error is reported through the callback and no
        // scan is started.
        if (!isBluetoothEnabled()) {
            callback.onError("Bluetooth is not enabled")
            return
        }

        MelexUtilities.log?.d(TAG, "scanForDevices")
        // Stored before the scan starts so the first results already reach it.
        this.listDevicesCallback = callback
        startScanner()
    }

    /**
     * Stops the bluetooth LE scan
     *
     */
    fun stopDeviceScan() {
        MelexUtilities.log?.d(TAG, "stopDeviceScan")
        // Stops the scan started by startScanner, if a scanner is available. Clearing
        // listDevicesCallback here also happens when the scan stops on its own after all targets
        // connect.
        bluetoothAdapter?.bluetoothLeScanner?.let { scanner ->
            scanner.stopScan(scanCallback)
        }
        this.listDevicesCallback = null
    }

    /**
     * Connects to the provided Melex bluetooth LE device
     *
     * @param device Device to attempt to connect to. This device should come from [scanForDevices]
     * @param callback Callback for connection state changes
     */
    fun connectToDevice(device: BluetoothDevice, callback: DeviceConnectionCallback) {
        // notifyAndCheck calls this directly after a scan match, once it has already marked the
        // address pending.
        this.connectionCallback = callback
        MelexUtilities.log?.d(TAG, "connectToDevice", LogData().add("device", device))

        // An unbonded device is bonded first and connected right after createBond returns true,
        // without waiting for bonding to finish. connectGatt uses autoConnect true, so the stack
        // completes the connection whenever the device is reachable. The returned BluetoothGatt is
        // not kept; the link becomes known only through gattCallback.
        if (device.bondState == BluetoothDevice.BOND_NONE) {
            // Bond the device
            if (device.createBond()) {
                MelexUtilities.log?.d(TAG, "Bonding successful")
                // Bonding started, now connect
                device.connectGatt(context, true, gattCallback)
            } else {
                MelexUtilities.log?.w(TAG, "Bonding failed")
                // A refused bond clears the pending mark so a later scan result can try again.
                synchronized(connectToDeviceAddresses) { connectionPending.remove(device.address) }
            }
        } else {
            // Device is already bonded or bonding in progress, connect directly
            device.connectGatt(context, true, gattCallback)
        }
    }

    /**
     * Connects to Melex bluetooth LE from the provided address
     *
     * @param address MAC address of device to connect to. This address should come from [scanForDevices]
     * @param callback Callback for connection state changes
     */
    fun connectToDevice(address: String, callback: DeviceConnectionCallback) {
        MelexUtilities.log?.v(TAG, "connectToDevice", LogData().add("address", address))
        this.connectionCallback = callback
        // Does not connect directly. The address joins the target list, and the scan connects when
        // the device advertises. Adding an address twice has no extra effect.
        synchronized(connectToDeviceAddresses) {
            if (!connectToDeviceAddresses.contains(address))
                connectToDeviceAddresses.add(address)
        }
        startScanner()
    }

    /**
     * Sets the provided callback as the default, without attempting a connection to a specific device
     *
     * @param callback Callback for connection state changes
     */
    fun registerDeviceConnectionCallback(callback: DeviceConnectionCallback) {
        this.connectionCallback = callback
    }

    /**
     * Attempts to connect to any devices matching the array of addresses
     *
     * @param addresses Array of strings containing MAC addresses of desired controller devices
     * @param callback Callback for connection state changes and devices found during scan
     */
    fun connectToDevices(addresses: Array<String>, callback: DeviceConnectionCallback) {
        MelexUtilities.log?.v(TAG, "connectToDevices", LogData().add("addresses", addresses))
        this.connectionCallback = callback
        // Merges the addresses into the target list without duplicates and restarts the scan.
        // Targets added earlier stay in the list.
        synchronized(connectToDeviceAddresses) {
            addresses.forEach {
                //adding the addresses to the search-list
                if (!connectToDeviceAddresses.contains(it))
                    connectToDeviceAddresses.add(it)
            }
        }
        //starting the search
        startScanner()
    }

    /**
     * Disconnects all GATT connections to melex devices, devices come from [connectToDevice]
     *
     * @param keepClosed When true, the scan is not restarted after the disconnect
     */

    fun close(keepClosed: Boolean = true) {
        MelexUtilities.log?.v(TAG, "close")

        // Only disconnects. STATE_DISCONNECTED in onConnectionStateChange closes each link, resets
        // its role and reads shouldClose to decide on a rescan. With keepClosed false, the devices
        // are found and connected again.
        shouldClose = keepClosed

        // Each disconnect is guarded on its own, so an exception on the motor link does not skip
        // the battery link.
        try {
            gattMotor?.disconnect()
        } catch (e: Exception) {
            MelexUtilities.log?.w(TAG, e,"gattMotor?.disconnect() failed")
        }

        try {
            gattBattery?.disconnect()
        } catch (e: Exception) {
            MelexUtilities.log?.w(TAG, e,"gattBattery?.disconnect() failed")
        }
    }

    /**
     * Checks Bluetooth state and starts the enable Bluetooth Activity
     *
     * @param activity The calling activity, required to start the activity [BluetoothAdapter.ACTION_REQUEST_ENABLE]
     * @param requestCode Code passed to onActivityResult in the calling activity (default is 23)
     *
     */

    fun checkBluetoothEnabled(activity: Activity, requestCode: Int = 23) {
        // Return if Bluetooth is already on
        if (bluetoothAdapter?.let {
                // The let yields null when the adapter is enabled and the adapter itself when it
                // is disabled, and a missing adapter also gives null. So the method returns early
                // when Bluetooth is on or absent, and only a present but disabled adapter opens
                // the enable request.
                if (!isDisabled(bluetoothAdapter!!)) null else bluetoothAdapter
            } == null) return

        //Launch Bluetooth settings
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The user's answer reaches the activity's onActivityResult with requestCode.
        ActivityCompat.startActivityForResult(activity, enableBtIntent, requestCode, null)
    }

    /**
     * Returns true if bluetooth is enabled
     *
     */

    fun isBluetoothEnabled() = bluetoothAdapter?.isEnabled ?: false

    /**
     * Sets the power state of the controller, on/off is determined by the Boolean supplied (true=on)
     *
     * @param on Set desired state to on, supply true
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun setPowerState(on: Boolean): Boolean {
        // Edits the cached power byte before writing, so after a failed write the local bit stays
        // changed until the motor next reports power. The method returns true or throws; with no
        // motor link the elvis gives false, which leads to the exception.
        powerState.set(0, on)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val power = service?.getCharacteristic(UUIDs.bleRideChrPower)
        power?.value = powerState
        val success = gattMotor?.writeCharacteristic(power) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write power", gattMotor, gattBattery,
                service, power)
        }
        return success
    }

    /**
     * Sets the drive mode for the controller
     *
     * @param dir Drive mode for controller: 0 neutral, 1 forward, 2 reverse
     * @return True if successful
     */

    fun setDriveMode(dir: Int): Boolean {
        // Any value other than 0 or 1, negatives included, is written as 2, while the error label
        // below still shows the original dir. Example: dir 7 writes 2, but a failure message says
        // unknown: 7.
        val driveMode: Int = when (dir) {
            0 -> 0
            1 -> 1
            else -> 2
        }

        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val drive = service?.getCharacteristic(UUIDs.bleRideChrDrive)
        if (drive != null) {
            // One byte holding the mode number.
            val value = ByteArray(1)
            for (index in value.indices) {
                value[index] = driveMode.toByte()
            }
            drive.value = value
        }

        // Like the other writers, it returns true or throws. The server's drive handler catches
        // the exception and turns it into a failure response.
        val success = gattMotor?.writeCharacteristic(drive) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write drive mode", gattMotor, gattBattery,
                service, drive,
                LogData().add("driveMode", when(dir) {
                    0 -> "neutral"
                    1 -> "forward"
                    2 -> "reverse"
                    else -> "unknown: $dir"
                }))
        }
        return success
    }

    /**
     * Toggles the power state of the controller
     *
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun togglePower(): Boolean {
        // Flips bit 0 of the cached byte, so the result depends on the last state reported by the
        // motor or written here. Example: a cached 0x01 becomes 0x00, and a power-off is written.
        powerState.toggle(0)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val power = service?.getCharacteristic(UUIDs.bleRideChrPower)
        power?.let { chr ->
            chr.value = powerState
        }
        val success = gattMotor?.writeCharacteristic(power) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write power", gattMotor, gattBattery,
                service, power)
        }
        return success
    }

    /**
     * Toggles the light(s) state of the controller.
     * Toggling the low beam also sets the parking light to the new low beam state.
     *
     * @param parkingLights provide true to toggle parking lights
     * @param lowBeam provide true to toggle head lights that are on low
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun toggleLight(parkingLights: Boolean, lowBeam: Boolean): Boolean {
        // Parking is handled first, then low beam. Toggling low beam forces bit 0 to match the new
        // bit 1, overriding a parking toggle in the same call. Example: from 0x00 with both flags
        // true, bit 0 goes to 1, bit 1 goes to 1 and bit 0 is set again, writing 0x03. From 0x03
        // with lowBeam only, both bits clear, writing 0x00.
        if (parkingLights) {
            auxState.toggle(0)
        }

        if (lowBeam) {
            auxState.toggle(1)
            if (auxState.isSet(1))
                auxState.set(0)
            else
                auxState.clear(0)
        }
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val aux =
            service?.getCharacteristic(UUIDs.bleRideChrAux)
        // The whole aux byte is written, so the other aux bits go out with their cached values.
        aux?.let { chr ->
            chr.value = auxState
        }

        val success = gattMotor?.writeCharacteristic(aux) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write lights", gattMotor, gattBattery,
                service, aux,
                LogData().add("parkingLights", parkingLights).add("lowBeam", lowBeam))
        }
        return success
    }

    /**
     * Toggles the hazard light state of the controller
     *
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun toggleHazardLights(): Boolean {
        // Bit 5 is hazard; the rest of the cached aux byte is sent unchanged.
        auxState.toggle(5)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val aux =
            service?.getCharacteristic(UUIDs.bleRideChrAux)
        aux?.let { chr ->
            chr.value = auxState
        }

        val success = gattMotor?.writeCharacteristic(aux) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write hazard lights", gattMotor, gattBattery,
                service, aux)
        }
        return success
    }

    /**
     * Toggles the heat state of the controller
     *
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun toggleHeater(): Boolean {
        // Bit 3 is heater, written with the same pattern as the other aux toggles.
        auxState.toggle(3)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val aux =
            service?.getCharacteristic(UUIDs.bleRideChrAux)
        aux?.let { chr ->
            chr.value = auxState
        }

        val success = gattMotor?.writeCharacteristic(aux) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write heater", gattMotor, gattBattery,
                service, aux)
        }
        return success
    }

    /**
     * Toggles the limit state of the controller
     *
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun toggleSpeedLimit(): Boolean {
        // Bit 2 is speed limit, written with the same pattern as the other aux toggles.
        auxState.toggle(2)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val aux =
            service?.getCharacteristic(UUIDs.bleRideChrAux)
        aux?.let { chr ->
            chr.value = auxState
        }

        val success = gattMotor?.writeCharacteristic(aux) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write speed limit", gattMotor, gattBattery,
                service, aux)
        }
        return success
    }

    /**
     * Resets the trip indicator
     *
     * @return True if successful
     */

    @Throws(RideManagerWriteException::class)
    fun resetTrip(): Boolean {
        // Sets bit 4 rather than toggling it, and this method does not clear it. The bit changes
        // only when a new aux value from the motor replaces auxState, so an aux toggle sent before
        // then also carries bit 4.
        auxState.set(4)
        val service = gattMotor?.getService(UUIDs.bleRideSvcTelemetry)
        val aux =
            service?.getCharacteristic(UUIDs.bleRideChrAux)
        aux?.let { chr ->
            chr.value = auxState
        }
        val success = gattMotor?.writeCharacteristic(aux) ?: false
        if (!success) {
            throw RideManagerWriteException("Failed to write trip reset", gattMotor, gattBattery,
                service, aux)
        }
        return success
    }

    /**
     * Manager/Server related Functions
     */

    // GATT server
    private var bluetoothGattServer: BluetoothGattServer? = null

    /**
     * Turning the adapter on starts advertising and the server; turning it off stops both. An
     * intent without EXTRA_STATE reads as STATE_OFF, and the TURNING_ON and TURNING_OFF states are
     * ignored.
     */
    val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                BluetoothAdapter.STATE_ON -> {
                    startAdvertising()
                    startServer()
                }
                BluetoothAdapter.STATE_OFF -> {
                    stopServer()
                    stopAdvertising()
                }
            }
        }
    }

    /**
     * Starts GATT Server
     */

    fun startServer() {
        // Replaces any running server so only one is held. stopServer also forgets the connected
        // clients.
        if (bluetoothGattServer != null)
            stopServer()

        bluetoothGattServer =
            bluetoothManager.openGattServer(context, gattServerCallback)

        // addService returns a Boolean, so this null check is true only when openGattServer
        // returned null. A service that fails to add is not logged here.
        if (bluetoothGattServer?.addService(RideServerService.createRideServerService()) == null) {
            MelexUtilities.log?.w(TAG, "Unable to create GATT server")
        }
    }

    /**
     * Stops the GATT Server and clears the device list
     */

    fun stopServer() {
        // Clears registeredDevices together with the server, so a new server starts with an empty
        // client set.
        bluetoothGattServer?.close()
        bluetoothGattServer = null
        registeredDevices.clear()
    }

    /**
     * Disconnects all devices
     */

    fun disconnectDevices() {
        // cancelConnection needs the server, so with no server running this only empties the set.
        for (device in registeredDevices) {
            bluetoothGattServer?.cancelConnection(device)
        }
        registeredDevices.clear()
    }

    // List of registered devices
    private val registeredDevices = mutableSetOf<BluetoothDevice>()

    // GATT server callback, handles connection changes, reads and writes to services
    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // Connected clients are kept in a set of BluetoothDevice, so a repeated connect event adds
        // nothing. status is not checked.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    MelexUtilities.log?.i(
                        TAG,
                        "BluetoothDevice CONNECTED",
                        LogData().add("device", device)
                    )
                    registeredDevices.add(device)
                }

                BluetoothProfile.STATE_DISCONNECTED -> {
                    MelexUtilities.log?.i(
                        TAG,
                        "BluetoothDevice DISCONNECTED",
                        LogData().add("device", device)
                    )
                    registeredDevices.remove(device)
                }
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            // Every read request, whatever its characteristic, is answered with GATT_FAILURE,
            // offset 0 and no value.
            when(characteristic.uuid) {
                else -> {
                    MelexUtilities.log?.w(TAG, "Invalid Characteristic Read: ${characteristic.uuid}")
                    bluetoothGattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_FAILURE,
                        0,
                        null
                    )
                }
            }
        }

        // Answers a request with success or failure, offset 0 and an optional value. With no
        // server running, nothing is sent.
        private fun sendGATTResponse(
            device: BluetoothDevice?,
            requestId: Int,
            success: Boolean,
            value: ByteArray? = null
        ) {
            bluetoothGattServer?.sendResponse(
                device,
                requestId,
                if (success) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_FAILURE,
                0,
                value
            )
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            super.onCharacteristicWriteRequest(
                device, requestId, characteristic,
                preparedWrite, responseNeeded, offset, value
            )

            // A response is sent for every write, whatever responseNeeded says, and offset and
            // preparedWrite are not used.
            when(characteristic.uuid) {
                // Unlock the Melex Ride
                UUIDs.bleRideChrUnlock -> {
                    MelexUtilities.log?.v(TAG, "Unlocking device")

                    // The written value is not inspected: any write to the unlock characteristic
                    // triggers onUnlock and is acknowledged as a success.
                    serverCallback?.onUnlock()

                    // Reply to the client
                    sendGATTResponse(device, requestId, true)
                }
                UUIDs.bleRideChrPower -> {
                    // Bit 0 is decoded and logged only; nothing is forwarded to the motor, and the
                    // write is acknowledged as a success.
                    val powerOn: Boolean = value?.let { it.isSet(0) } ?: false
                    MelexUtilities.log?.v(TAG, "Received power action", LogData().add("value", powerOn))

                    sendGATTResponse(device, requestId, true)
                }
                UUIDs.bleRideChrDrive -> {
                    // The accepted range is 0 to 2, and a null or out-of-range value is refused. A
                    // valid mode is written to the motor through setDriveMode, whose exception
                    // becomes a failure response. The client therefore learns whether the motor
                    // write could be issued.
                    val driveMode: Int? = value?.toInt()
                    if(driveMode == null || driveMode < 0 || driveMode > 2) {
                        MelexUtilities.log?.w(TAG, "Received invalid drive mode", LogData().add("driveMode", driveMode))
                        sendGATTResponse(device, requestId, false)
                    } else {
                        MelexUtilities.log?.v(TAG, "Received drive mode", LogData().add("driveMode", driveMode))
                        val success = try {
                            setDriveMode(driveMode)
                        } catch (e: RideManagerWriteException) {
                            MelexUtilities.log?.w(TAG, e, "setDriveMode failed")
                            false
                        }
                        sendGATTResponse(device, requestId, success)
                    }
                }
                // Invalid characteristic
                else -> {
                    MelexUtilities.log?.w(TAG, "Invalid Characteristic Write: ${characteristic.uuid}")
                    sendGATTResponse(device, requestId, false)
                }
            }


        }
    }

    /**
     * Starts advertising for a connection
     */

    fun startAdvertising() {
        // Advertises with timeout 0, meaning no time limit, until stopAdvertising. The
        // advertisement carries only the server service UUID, and the device name goes in the scan
        // response. Nothing is advertised when the adapter has no LE advertiser, for example while
        // Bluetooth is off.
        bluetoothManager.adapter.bluetoothLeAdvertiser?.let { advertiser ->
            advertiser.startAdvertising(
                AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                    .setConnectable(true)
                    .setTimeout(0)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .build(),
                AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addServiceUuid(ParcelUuid(UUIDs.bleRideServerService))
                    .build(),
                AdvertiseData.Builder()
                    .setIncludeDeviceName(true)
                    .build(),
                advertiseCallback
            )
        } ?: run {
            MelexUtilities.log?.w(TAG, "Failed to create advertiser")
        }
    }

    /**
     * Stops the advertising for connection
     */

    fun stopAdvertising() {
        // stopAdvertising needs the same callback instance that started advertising.
        bluetoothManager.adapter.bluetoothLeAdvertiser?.let { advertiser ->
            advertiser.stopAdvertising(advertiseCallback)
        } ?: run {
            MelexUtilities.log?.w(TAG, "Failed to create advertiser")
        }
    }

    /**
     * The outcome of startAdvertising is only logged; a failure is not retried.
     */
    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            MelexUtilities.log?.v(TAG, "LE Advertise Started")
        }

        override fun onStartFailure(errorCode: Int) {
            MelexUtilities.log?.w(TAG, "LE Advertise Failed: $errorCode")
        }
    }

    /**
     * Registers the callback for unlock
     */
    fun registerServerChrCallback(callback: DeviceUnlockCallback) {
        // Replaces any earlier unlock callback. onCharacteristicWriteRequest calls it for every
        // write to the unlock characteristic.
        this.serverCallback = callback
    }
}
