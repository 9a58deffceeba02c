/*
 * Scans for iBeacons through the kontakt.io ProximityManager, tracks each recognised device in a
 * concurrent map, and reports discovery, signal changes and loss to registered subscriptions. It
 * also advertises a person id as iBeacon manufacturer data and starts Google Nearby Messages
 * subscriptions from the companion. Scan callbacks feed updateAirdentifyList, which creates or
 * updates map entries. A 200 ms fixed-delay task runs checkDevices to turn entry state into
 * subscriber callbacks, and it restarts the scanner after a long run. When a kontakt.io API key is
 * set, a second task asks the kontakt.io cloud which nearby beacons have configs waiting, and
 * updateKontaktIOBeaconConfig arms one update at a time, which starts the next time that beacon is
 * seen.
 */
package com.renrivo.android.utilities.ble

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.Manifest.permission.BLUETOOTH
import android.Manifest.permission.BLUETOOTH_ADMIN
import android.Manifest.permission.INTERNET
import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.Context
import android.content.Context.BLUETOOTH_SERVICE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.AsyncTask
import android.os.Build
import android.os.Handler

import androidx.core.content.ContextCompat

import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageFilter
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.kontakt.sdk.android.ble.configuration.ActivityCheckConfiguration
import com.kontakt.sdk.android.ble.configuration.ScanMode
import com.kontakt.sdk.android.ble.exception.ScanError
import com.kontakt.sdk.android.ble.manager.ProximityManager
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener
import com.kontakt.sdk.android.cloud.KontaktCloudFactory
import com.kontakt.sdk.android.cloud.response.CloudCallback
import com.kontakt.sdk.android.cloud.response.CloudError
import com.kontakt.sdk.android.cloud.response.CloudHeaders
import com.kontakt.sdk.android.cloud.response.paginated.Configs
import com.kontakt.sdk.android.common.KontaktSDK
import com.kontakt.sdk.android.common.model.DeviceType
import com.kontakt.sdk.android.common.profile.IBeaconDevice
import com.kontakt.sdk.android.common.profile.IBeaconRegion
import com.renrivo.android.utilities.ble.BleCapabilities.ADVERTISE_PERSON_ID_IBEACON
import com.renrivo.android.utilities.ble.kontakt.KontaktBeaconUpdateTask
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.android.utilities.ble.models.isType
import com.renrivo.android.utilities.ble.models.AirdentifyBeacon
import com.renrivo.android.utilities.ble.models.AirdentifyPerson
import com.renrivo.android.utilities.ble.models.KontaktBeaconUpdateParams
import com.renrivo.android.utilities.ble.models.KontaktConfigCheck
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogInstance
import com.renrivo.utilities.helper.SingletonHolder
import com.renrivo.utilities.helper.Wait
import com.renrivo.utilities.helper.crypto.Scramble
import com.renrivo.utilities.helper.extensions.getBytes
import com.renrivo.utilities.helper.extensions.isLegacyPersonId
import com.renrivo.utilities.helper.extensions.toByteArray

import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmStatic
import kotlin.math.pow

@Suppress("NAME_SHADOWING")
@SuppressLint("NewApi", "MissingPermission", "StaticFieldLeak")
class BleManager private constructor(private val context: Context) {
    /**
     * Resolved on first use from the system BluetoothManager and null on hardware without an
     * adapter, so every use checks for null first; the NONE mode means first initialisation is not
     * synchronised between threads.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy(LazyThreadSafetyMode.NONE) {
        (context.getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * Receives the outcome of the latest advertising request; the single advertise callback reads
     * this field when the platform answers, so a newer start request takes over the notification.
     */
    private var airdentifyAdvertiseResultCallback: BleMangerResult? = null
    private var advertisingData: ByteArray? = null
    /**
     * Holds the one armed kontakt.io config update: set by updateKontaktIOBeaconConfig, started by
     * the iBeacon listener when the matching beacon is seen, and cleared by
     * checkKontaktDeviceConfig once the task has FINISHED; while non-null, further update requests
     * are refused.
     */
    private var kontaktBeaconUpdateParams: KontaktBeaconUpdateParams? = null
    private var kontaktBeaconUpdateTask: KontaktBeaconUpdateTask? = null

    /**
     * Keyed by local id, which is the unscrambled person id for phones and "major:minor" for
     * beacons; scan callbacks write here while the executor threads iterate, hence a concurrent
     * map.
     */
    private val nearbyDevices = ConcurrentHashMap<String, AirdentifyBase>()
    /**
     * Beacons waiting for a cloud config check, keyed by kontakt.io unique id; each value keeps
     * the local id so cloud results can be mapped back to nearbyDevices.
     */
    private val checkForConfig = ConcurrentHashMap<String, KontaktConfigCheck>()
    /**
     * Copy-on-write lets callback loops iterate a snapshot while subscribe and unsubscribe change
     * the list from other threads.
     */
    private val scanSubscriptions = CopyOnWriteArrayList<AirdentifySubscriptionHolder>()
    private lateinit var proximityManager: ProximityManager

    /**
     * Two threads let the device check and the cloud config check run without waiting on each
     * other.
     */
    private val exService = ScheduledThreadPoolExecutor(2)
    private var scanner: ScheduledFuture<*>? = null
    private var configChecker: ScheduledFuture<*>? = null
    private var advertisingFlags = 0
    private var logScanResults = false
    /**
     * Set by startScanner and again by onScanStart; scanCheckRunner compares it with
     * SCAN_RESTART_TIMEOUT to decide when to restart scanning.
     */
    private var scanStartTime = 0L
    /**
     * Counts restart attempts since the last successful restartScanning call; restartScanner gives
     * up once it passes five.
     */
    private var restartScanCounter = 0

    /**
     * Runs every 200 ms while scanning. Example: with a 1200000 ms timeout, a restart sets
     * scanStartTime to now minus 1185000, so unless onScanStart resets it, the next restart is
     * attempted 15 s later.
     */
    private val scanCheckRunner: () -> Unit = {
        try {
            checkDevices(false)
            if (System.currentTimeMillis() - scanStartTime > SCAN_RESTART_TIMEOUT) {
                scanStartTime = System.currentTimeMillis() - (SCAN_RESTART_TIMEOUT - 15000)
                restartScanner()
            }
        } catch (e: Throwable) {
            log?.e(TAG, e, "scanCheckRunner")
        }
    }

    /**
     * Runs every 5 s, and only when a kontakt.io API key is set; failures are logged so the
     * schedule keeps running.
     */
    private val configCheckRunner: () -> Unit = {
        try {
            checkKontaktDeviceConfig()
        } catch (e: Throwable) {
            log?.e(TAG, e, "configCheckRunner")
        }
    }

    /**
     * Two bytes placed in front of the proximity UUID in the advertised payload built by
     * getBeaconAdvertising.
     */
    private val iBeaconMagicNumber = byteArrayOf(0x02.toByte(), 0x15.toByte())

    /**
     * One instance is shared by every advertising start, so stopAdvertising can stop with the same
     * callback object; it is null below Lollipop, where LE advertising is unavailable.
     */
    private val airdentifyAdvertiseCallback: AdvertiseCallback? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            super.onStartSuccess(settingsInEffect)
            log?.i(TAG, "onStartSuccess: $settingsInEffect")
            airdentifyAdvertiseResultCallback?.onSuccess()
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            log?.e(TAG, "onStartFailure: $errorCode")
            airdentifyAdvertiseResultCallback?.onError("Advertising start failed (error code: $errorCode)")
        }
    } else null

    /**
     * The SDK is initialised with the key present when the instance is built, so get or tryGet
     * must receive the key before the first instance exists; updates are delivered every 200 ms in
     * balanced scan mode.
     */
    init {
        KontaktSDK.initialize(kontaktIoApiKey)
        proximityManager = ProximityManagerFactory.create(context)
        proximityManager.configuration()
                .scanMode(ScanMode.BALANCED)
                .deviceUpdateCallbackInterval(200L)
                .activityCheckConfiguration(ActivityCheckConfiguration.DEFAULT)

        proximityManager.setIBeaconListener(createIBeaconListener())
        proximityManager.setScanStatusListener(createScanStatusListener())
    }

    /**
     * Each device takes only the first matching branch per pass, so it yields at most one
     * callback. With forceNotify, every live device is replayed as Discovered and no flags change.
     * Otherwise the checks run in this order: new, changed, newly expired (reported lost once),
     * out of time range (removed), needing an average update (list callback only). Per-device
     * callbacks go out immediately, and the collected list is sent once at the end.
     */
    private fun checkDevices(forceNotify: Boolean) {
        val callbackList = ArrayList<Airdentify>()

        // Removing entries while iterating is allowed because ConcurrentHashMap iterators are
        // weakly consistent and do not throw.
        nearbyDevices.forEach { (key, device) ->
            when {
                forceNotify -> {
                    if (!device.hasExpired() && !device.outOfTimeRange()) {
                        scanSubscriptions.forEach { it.onAirdentifyDiscovered(device.id, device.rssi, device.type) }
                        callbackList.add(device.getCbType(DiscoveryType.Discovered))
                    }
                }
                device.newDevice -> {
                    scanSubscriptions.forEach { it.onAirdentifyDiscovered(device.id, device.rssi, device.type) }
                    callbackList.add(device.getCbType(DiscoveryType.Discovered))
                    device.newDevice = false
                }
                device.hasChanged() -> {
                    scanSubscriptions.forEach { it.onAirdentifyUpdated(device.id, device.rssi, device.type, device.batteryPercent) }
                    callbackList.add(device.getCbType(DiscoveryType.SignalChanged))
                }
                // lostDevice makes the loss report fire once; the entry stays in the map until
                // outOfTimeRange removes it, and dropping the config check stops cloud lookups for
                // it.
                device.hasExpired() && !device.lostDevice -> {
                    scanSubscriptions.forEach { it.onAirdentifyLost(device.id, device.type) }
                    callbackList.add(device.getCbType(DiscoveryType.Lost))
                    device.lostDevice = true
                    checkForConfig.remove(key)
                }
                device.outOfTimeRange() -> {
                    nearbyDevices.remove(key)
                }
                // Lost devices are skipped here, and an average recalculation only reaches
                // subscribers through the list callback when hasAvgChanged says it moved.
                device.needUpdate() && !device.lostDevice -> {
                    device.calcUpdate()
                    if (device.hasAvgChanged()) {
                        callbackList.add(device.getCbType(DiscoveryType.SignalChanged))
                    }
                }
            }
        }
        if (callbackList.isNotEmpty()) {
            callbackList.trimToSize()
            val enumList = callbackList.toTypedArray()
            scanSubscriptions.forEach { it.onAirdentifyListUpdated(enumList) }
        }
    }

    /**
     * First reclaims a finished update: it marks the updated device expired, drops its pending
     * config check and clears both the params and the task, which frees the slot for the next
     * updateKontaktIOBeaconConfig call. Then it looks up stale entries in the cloud.
     */
    private fun checkKontaktDeviceConfig() {
        if (kontaktBeaconUpdateTask?.status == AsyncTask.Status.FINISHED) {
            val id = kontaktBeaconUpdateParams?.id
            if (!id.isNullOrEmpty()) {
                nearbyDevices[id]?.markExpired()
                if (checkForConfig.containsKey(id))
                    checkForConfig.remove(id)
            }

            kontaktBeaconUpdateParams = null
            kontaktBeaconUpdateTask = null
        }

        // An entry is due once its last check is more than 900000 ms (15 minutes) old; since this
        // runs every 5 s, a due entry is requested within about 5 s of becoming stale.
        val pendingIds = ArrayList<String>(0)
        checkForConfig.forEach {
            if (System.currentTimeMillis() - it.value.lastConfigCheck > 900000)
                pendingIds.add(it.value.uid)
        }
        if (pendingIds.isEmpty())
            return
        else
            log?.v(TAG_KIO_CLOUD, "checkKontaktDeviceConfig: ${Arrays.toString(pendingIds.toTypedArray())}")

        // Every config the cloud returns for one of the requested ids marks the matching nearby
        // device configPending, which is the flag updateKontaktIOBeaconConfig requires.
        val cloud = KontaktCloudFactory.create()
        cloud.configs().fetch()
                .type(DeviceType.BEACON)
                .withIds(pendingIds)
                .execute(object : CloudCallback<Configs?> {
                    override fun onSuccess(configs: Configs?, cloudHeaders: CloudHeaders) {
                        if (configs != null) {
                            for (c in configs.content) {
                                val check = checkForConfig[c.uniqueId] ?: continue
                                val device = nearbyDevices[check.id] ?: continue
                                device.configPending = true
                            }
                        }
                        // All entries are timestamped, not only the requested ones, so each waits
                        // another 15 minutes; onError leaves the timestamps alone, so the request
                        // repeats on the next 5 s run.
                        for (check in checkForConfig)
                            check.value.lastConfigCheck = System.currentTimeMillis()
                    }

                    override fun onError(cloudError: CloudError?) {
                        log?.w(TAG_KIO_CLOUD, "onError : ${cloudError?.message}", LogData().add("error", cloudError))
                    }
                })
    }

    /**
     * With notifyLost, every subscriber gets a lost callback for every tracked device, including
     * ones already reported lost; with cleanUp, both maps are emptied so the next scan rediscovers
     * everything as new.
     */
    private fun cleanDevices(notifyLost: Boolean, cleanUp: Boolean) {
        nearbyDevices.forEach {
            if (notifyLost) {
                scanSubscriptions.forEach { sub ->
                    sub.onAirdentifyLost(it.value.id, it.value.type)
                }
            }
        }
        if (cleanUp) {
            nearbyDevices.clear()
            checkForConfig.clear()
        }
    }

    /**
     * Collects devices that are neither expired nor out of time range and whose type matches the
     * bit filter, each reported as Discovered.
     */
    private fun getDevices(typeFilter: Int): ArrayList<Airdentify> {
        val result = ArrayList<Airdentify>()

        nearbyDevices.forEach {
            val device = it.value
            if (!device.hasExpired() && !device.outOfTimeRange() && device.type.isType(typeFilter)) {
                result.add(device.getCbType(DiscoveryType.Discovered))
            }
        }

        return result
    }

    /**
     * Single and batched sightings both go through updateAirdentify, so classification and update
     * hand-off happen in one place.
     */
    private fun createIBeaconListener(): IBeaconListener {
        return object : SimpleIBeaconListener() {
            override fun onIBeaconDiscovered(iBeacon: IBeaconDevice, region: IBeaconRegion) {
                updateAirdentify(iBeacon)
            }

            override fun onIBeaconsUpdated(ibeacons: List<IBeaconDevice>?, region: IBeaconRegion?) {
                if (!ibeacons.isNullOrEmpty()) for (ibeacon in ibeacons) {
                    updateAirdentify(ibeacon)
                }
            }

            private fun updateAirdentify(iBeacon: IBeaconDevice) {
                // The proximity UUID decides the source: kontakt.io beacon, iOS advertiser or
                // Android advertiser; any other iBeacon is logged and ignored.
                val os = when (iBeacon.proximityUUID) {
                    UUIDs.chaynsBeaconProximityUUID -> OS_KONTAKT_IO
                    UUIDs.airdentifyPersonIdBeaconProximityUUID_iOS -> OS_IOS
                    UUIDs.airdentifyPersonIdBeaconProximityUUID_android -> OS_ANDROID
                    else -> OS_UNKNOWN
                }

                if (os == OS_UNKNOWN) {
                    log?.v(TAG, "unknown iBeacon: $iBeacon")
                    return
                }

                // When an armed update targets this beacon's unique id, each sighting passes it
                // the fresh device. The task is created only once, because setStarted makes
                // inProgress true.
                if (os == OS_KONTAKT_IO && kontaktBeaconUpdateParams != null) {
                    if (kontaktBeaconUpdateParams?.uid == iBeacon.uniqueId) {
                        kontaktBeaconUpdateParams?.setDevice(iBeacon)
                        try {
                            if (!kontaktBeaconUpdateParams!!.inProgress) {
                                kontaktBeaconUpdateParams?.setStarted()
                                kontaktBeaconUpdateTask = KontaktBeaconUpdateTask(kontaktBeaconUpdateParams!!)
                                kontaktBeaconUpdateTask?.execute()
                            }
                        } catch (e: Throwable) {
                            log?.w(TAG, e, "updateAirdentify - updateDeviceConfig")
                        }
                    }
                }

                updateAirdentifyList(iBeacon.address, iBeacon.uniqueId, os, iBeacon.major, iBeacon.minor, iBeacon.rssi, iBeacon.txPower, iBeacon.batteryPower)
            }
        }
    }

    /**
     * Only onScanStart changes state: it refreshes scanStartTime so the restart timeout counts
     * from the real start of scanning. Scanner errors are forwarded to every subscription.
     */
    private fun createScanStatusListener(): ScanStatusListener {
        return object : ScanStatusListener {
            override fun onMonitoringCycleStop() {
                log?.d(TAG, "onMonitoringCycleStop")
            }

            override fun onScanStop() {
                log?.d(TAG, "onScanStop")
            }

            override fun onMonitoringCycleStart() {
                log?.d(TAG, "onMonitoringCycleStart")
            }

            override fun onScanStart() {
                log?.d(TAG, "onScanStart")
                scanStartTime = System.currentTimeMillis()
            }

            override fun onScanError(scanError: ScanError?) {
                log?.e(TAG, "onScanError: ${scanError?.message}")
                val msg = if (scanError?.message != null) "scanner error: ${scanError?.message}" else "unknown scanner error"
                scanSubscriptions.forEach { it.onError(msg, true, true) }
            }
        }
    }

    /**
     * Stops advertising and scanning, drops all subscriptions, and clears tracked devices without
     * sending lost callbacks.
     */
    fun close() {
        log?.i(TAG, "close")
        stopAdvertising()
        clearAllAirdentifySubscriptions()
        cleanDevices(false, true)
    }

    /**
     * The timeout lives in the companion, so it applies process-wide and is internal to this
     * module.
     */
    @Synchronized
    fun setRssiHistoryTimeout(timeout: Int) {
        nearbyHistoryTimeout = timeout
    }

    @Synchronized
    fun setDeviceLostTimeout(timeout: Int) {
        nearbyDeviceTimeout = timeout
    }

    fun setScanResultLogging(enable: Boolean) {
        logScanResults = enable
    }

    /**
     * Returns true only when this call asked the adapter to switch on and the request was
     * accepted; it returns false when there is no adapter or Bluetooth is already on. The 150 ms
     * pause blocks the calling thread.
     */
    fun enableBluetooth(): Boolean {
        if (bluetoothAdapter == null)
            return false

        return if (bluetoothAdapter!!.isEnabled) {
            false
        } else {
            log?.d(TAG, "enableBluetooth")
            bluetoothAdapter!!.enable().also {
                // give bluetooth some time to come online
                Wait.sleep(150)
            }
        }
    }

    fun isBluetoothEnabled(): Boolean {
        if (bluetoothAdapter == null)
            return false

        return bluetoothAdapter!!.isEnabled
    }

    /**
     * Only checks permissions and never requests them; it reports the missing ones through the
     * callback. From Android M on, only fine location is required; below M, both location
     * permissions are listed if either is missing. Network permissions are added only when a
     * kontakt.io API key is set.
     */
    fun runPermissionCheck(activity: Activity, callback: CheckPermissionResult) {
        val permissionsNeeded = ArrayList<String>(6)

        if (ContextCompat.checkSelfPermission(activity, BLUETOOTH) != PERMISSION_GRANTED)
            permissionsNeeded.add(BLUETOOTH)
        if (ContextCompat.checkSelfPermission(activity, BLUETOOTH_ADMIN) != PERMISSION_GRANTED)
            permissionsNeeded.add(BLUETOOTH_ADMIN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED)
                permissionsNeeded.add(ACCESS_FINE_LOCATION)
        } else {
            if (ContextCompat.checkSelfPermission(activity, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                permissionsNeeded.add(ACCESS_COARSE_LOCATION)
                permissionsNeeded.add(ACCESS_FINE_LOCATION)
            }
        }

        // the kontakt.io cloud needs network access
        if (kontaktIoApiKey != NO_KONTAKT_API_KEY) {
            if (ContextCompat.checkSelfPermission(activity, ACCESS_NETWORK_STATE) != PERMISSION_GRANTED)
                permissionsNeeded.add(ACCESS_NETWORK_STATE)
            if (ContextCompat.checkSelfPermission(activity, INTERNET) != PERMISSION_GRANTED)
                permissionsNeeded.add(INTERNET)
        }

        permissionsNeeded.trimToSize()
        callback.onFinished(permissionsNeeded.isEmpty(), permissionsNeeded.toTypedArray())
    }

    /**
     * @param personId A legacy personId (e.g. 123-45678)
     */
    @JvmOverloads
    fun startAirdentifyPersonAdvertising(personId: String, advertiseTxPower: AdvertiseTxPower = AdvertiseTxPower.Medium, result: BleMangerResult) {
        // A malformed id is reported through result rather than thrown, and no advertising is
        // started.
        if (!personId.isLegacyPersonId()) {
            return result.onError("Wrong format for personId: $personId", IllegalArgumentException("The personId be of format '[0-9]{3}-[0-9]{5}' e.g. 123-45678"))
        }

        startAirdentifyBeaconAdvertising(personId, advertiseTxPower, result)
    }

    fun stopAirdentifyAdvertising() {
        stopAdvertising()
    }

    /**
     * With notifyDiscovered, current live devices are replayed to existing subscribers as
     * Discovered before scanning starts.
     */
    @Deprecated("I don't think it is useful")
    fun startAirdentifyScanning(notifyDiscovered: Boolean = true): Boolean {
        if (notifyDiscovered) {
            checkDevices(true)
        }

        return startScanner()
    }

    /**
     * Resumes only when scanning is running or was paused. Example: while scanning, pause records
     * wasStarted as true, stopScanner clears both flags, then scanPaused becomes true, so resume
     * restarts; when nothing was running, scanPaused stays false and resume does nothing.
     */
    fun resumeAirdentifyScanning() {
        if (!scannerStarted && !scanPaused) return
        scanPaused = false
        startScanner()
    }

    fun pauseAirdentifyScanning() {
        val wasStarted = scannerStarted || scanPaused
        stopScanner()
        scanPaused = wasStarted
    }

    /**
     * notifyLost defaults to true, so subscribers hear about every tracked device; devices are
     * kept unless cleanUp is set.
     */
    fun stopAirdentifyScanning(notifyLost: Boolean = true, cleanUp: Boolean = false) {
        stopScanner()
        scannerStarted = false
        cleanDevices(notifyLost, cleanUp)
    }

    fun isScanning() = scannerStarted

    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true) {
        return subscribeAirdentify(subscription, startScan, AirdentifyBase.Type.All.flag)
    }

    /**
     * typeFilter is a bit set; the Unknown flag is rejected with an exception. A holder equal to
     * an existing one is not added twice. The replay then sends live devices to every
     * subscription, including ones that were already registered. With startScan, the scanner is
     * started again even if it is already running.
     */
    fun subscribeAirdentify(subscription: AirdentifySubscription, startScan: Boolean = true, typeFilter: Int = AirdentifyBase.Type.All.flag) {
        if (typeFilter == AirdentifyBase.Type.Unknown.flag)
            throw IllegalArgumentException("Filters cannot be 0")

        val holder = AirdentifySubscriptionHolder(subscription, typeFilter)
        if (scanSubscriptions.contains(holder)) {
            log?.v(TAG, "subscribe - already subscribed")
        } else {
            scanSubscriptions.add(holder)
            log?.v(TAG, "subscribe - new subscription")
        }
        checkDevices(true)

        if (startScan) startScanner()
    }

    /**
     * Matches holders by their wrapped subscription, and the last match found is removed. The
     * scanner stops only when no subscriptions remain and stopScan is true.
     */
    fun unsubscribeAirdentify(subscription: AirdentifySubscription, stopScan: Boolean = true) {
        var existingSubscription: AirdentifySubscriptionHolder? = null
        scanSubscriptions.forEach {
            if (it.subscription == subscription)
                existingSubscription = it
        }

        if (existingSubscription == null) {
            log?.v(TAG, "unsubscribeNearbyPersons - not subscribed")
            return
        } else {
            log?.v(TAG, "unsubscribeNearbyPersons")
            scanSubscriptions.remove(existingSubscription)
        }

        if (scanSubscriptions.isEmpty() && stopScan)
            stopScanner()
    }

    /**
     * Unlike unsubscribe, this always stops the scanner, whatever stopScan preferences earlier
     * callers had.
     */
    fun clearAllAirdentifySubscriptions() {
        log?.i(TAG, "clearAllAirdentifySubscriptions")
        scanSubscriptions.clear()
        stopScanner()
    }

    /**
     * Returns an empty array when nothing live matches the filter.
     */
    fun getCurrentDevices(typeFilter: Int = AirdentifyBase.Type.All.flag): Array<Airdentify> {
        val nearbyList = getDevices(typeFilter)
        if (nearbyList.isNotEmpty()) {
            nearbyList.trimToSize()
            return nearbyList.toTypedArray()
        } else
            return emptyArray()
    }

    fun resetBluetooth(callback: BleMangerResult) {
        log?.w(TAG, "resetBluetooth - not implemented yet")
        callback.onError("not implemented yet")
    }

    /**
     * Conditions are checked in order and the first failure is reported: unknown id, not a
     * kontakt.io beacon, no pending config, more than 10 estimated metres away, last seen more
     * than 10000 ago, or another update still busy. On success the callback is not called here; it
     * travels inside the params, and the update starts when the iBeacon listener next sees this
     * beacon.
     */
    fun updateKontaktIOBeaconConfig(id: String, callback: BleMangerResult) {
        try {
            val device = nearbyDevices[id]
            when {
                device == null -> callback.onError("Device not found ($id).")
                device.os != OS_KONTAKT_IO -> callback.onError("Device $id is not a kontakt.io beacon!")
                !device.configPending -> callback.onError("Device config is up to date.")
                device.distance() > 10 -> callback.onError("Device is too far away (${device.distance()}m).")
                device.lastSeen() > 10000 -> callback.onError("Last device connection to old (${device.lastSeen()}s).")
                kontaktBeaconUpdateTask != null && kontaktBeaconUpdateTask?.status != AsyncTask.Status.FINISHED -> callback.onError("Another update currently running. (1)")
                kontaktBeaconUpdateParams != null -> callback.onError("Another update currently running. (2)")
                else -> {
                    kontaktBeaconUpdateParams = KontaktBeaconUpdateParams(id, device.uid!!, callback, context)
                }
            }

        } catch (e: Exception) {
            log?.w(TAG, e, "updateKontaktIOBeaconConfig")
            callback.onError(e.message ?: "Unknown Error", e)
        }
    }

    private fun startAirdentifyBeaconAdvertising(personId: String, advertiseTxPower: AdvertiseTxPower, result: BleMangerResult) {
        startAirdentifyAdvertising(personId, ADVERTISE_PERSON_ID_IBEACON.flag, advertiseTxPower, result)
    }

    /**
     * Only the person-id iBeacon capability is handled; other flags are reported as unknown. The
     * enum maps onto the AdvertiseSettings power levels 0 to 3, and the second table supplies the
     * value written as the last byte of the payload. A zero timeout advertises with no time limit.
     */
    private fun startAirdentifyAdvertising(data: String, flags: Int, advertiseTxPower: AdvertiseTxPower, result: BleMangerResult?) {
        log?.d(TAG, "startAirdentifyAdvertising: $data - flags: ($flags) - txPower($advertiseTxPower)")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            result?.onError("BLE adverting is not supported on this device")
            return
        }

        val advertiseMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY
        val advertiseTxPowerLevel = when (advertiseTxPower) {
            AdvertiseTxPower.UltraLow -> 0
            AdvertiseTxPower.Low -> 1
            AdvertiseTxPower.Medium -> 2
            else -> 3
        }

        val advertiseTxPowerValue = when (advertiseTxPower) {
            AdvertiseTxPower.UltraLow -> 2719
            AdvertiseTxPower.Low -> 168
            AdvertiseTxPower.Medium -> 180
            else -> 186
        }

        if (hasCapability(ADVERTISE_PERSON_ID_IBEACON, flags)) {
            val advertiseData = getBeaconAdvertising(data, advertiseTxPowerValue)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) try {
                val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser

                val settings = AdvertiseSettings.Builder()
                        .setAdvertiseMode(advertiseMode)
                        .setConnectable(true)
                        .setTxPowerLevel(advertiseTxPowerLevel)
                        .setTimeout(0)
                        .build()

                val advertisement = AdvertiseData.Builder()
                        .addManufacturerData(76, advertiseData)
                        .build()

                // Stored before starting, because the platform answers asynchronously through the
                // shared callback, which reads this field.
                airdentifyAdvertiseResultCallback = result
                advertiser?.startAdvertising(settings, advertisement, airdentifyAdvertiseCallback)
            } catch (e: Exception) {
                log?.w(TAG, e, "startAirdentifyAdvertising failed")
                result?.onError("Unable to start advertising", e)
            } else result?.onError("Not supported")

        } else {
            log?.w(TAG, "startAirdentifyAdvertising - unknown advertising: $flags")
            result?.onError("Unknown advertising")
        }
    }

    /**
     * Lays out the payload as prefix, Android proximity UUID, scrambled major, scrambled minor and
     * the power value. Because it uses the Android UUID, other devices running this scanner
     * classify the sender as OS_ANDROID and unscramble the person id from major and minor.
     */
    private fun getBeaconAdvertising(personId: String, pwr: Int): ByteArray {
        val scrambled = Scramble.scramblePersonIdToMajorMinor(personId)
        val data = iBeaconMagicNumber +
                UUIDs.airdentifyPersonIdBeaconProximityUUID_android.getBytes() +
                scrambled.first.toByteArray(16) +
                scrambled.second.toByteArray(16) +
                pwr.toByteArray(8)

        return data
    }

    /**
     * scannerStarted tracks an active scan; scanPaused remembers, across stopScanner, that a pause
     * interrupted one.
     */
    private var scannerStarted = false
    private var scanPaused = false
    /**
     * Scanning begins only once the ProximityManager connect callback runs. The scheduled tasks
     * are created only while their handles are null, so repeated calls do not stack extra runners.
     * The cloud check starts after 1 s and then repeats every 5 s.
     */
    private fun startScanner(): Boolean {
        log?.v(TAG, "startScanner")

        scanStartTime = System.currentTimeMillis()

        proximityManager.connect {
            proximityManager.startScanning()
        }

        if (scanner == null) {
            scanner = exService.scheduleWithFixedDelay(scanCheckRunner, 200, 200, TimeUnit.MILLISECONDS)
        }

        if (kontaktIoApiKey != NO_KONTAKT_API_KEY && configChecker == null) {
            configChecker = exService.scheduleWithFixedDelay(configCheckRunner, 1000, 5000, TimeUnit.MILLISECONDS)
        }

        scannerStarted = true
        return true
    }

    /**
     * Cancelling with interruption stops a running pass, and clearing the handles lets the next
     * startScanner schedule fresh tasks. Both flags are cleared, which is why
     * pauseAirdentifyScanning captures state before calling this.
     */
    private fun stopScanner() {
        log?.v(TAG, "stopScanner")

        scanner?.cancel(true)
        scanner = null

        configChecker?.cancel(true)
        configChecker = null

        proximityManager.stopScanning()
        proximityManager.disconnect()

        scannerStarted = false
        scanPaused = false
    }

    /**
     * The restart is posted to the main looper. If the manager is disconnected, it reconnects and
     * reruns the check, which may ask for another restart; only a restartScanning on a connected
     * manager resets the counter. Once more than five attempts have built up, every later call
     * returns without posting.
     */
    private fun restartScanner() {
        restartScanCounter++
        log?.v(TAG, "restartScanner ($restartScanCounter)")

        if (restartScanCounter > 5) {
            log?.e(TAG, "stuck in restartScanner() loop")
            return
        }

        Handler(context.mainLooper).post {
            if (!proximityManager.isConnected) {
                proximityManager.connect {
                    scanCheckRunner.invoke()
                }
            } else {
                proximityManager.restartScanning()
                restartScanCounter = 0
            }
        }
    }

    /**
     * Clears the stored advertising state and stops with the same callback object that started
     * advertising.
     */
    private fun stopAdvertising() {
        advertisingData = null
        advertisingFlags = 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && airdentifyAdvertiseCallback != null) {
            val advertiser = bluetoothAdapter?.bluetoothLeAdvertiser
            advertiser?.stopAdvertising(airdentifyAdvertiseCallback)
        }
    }

    /**
     * Phones are keyed by the person id unscrambled from major and minor, and beacons by
     * "major:minor". A missing unique id falls back to that key, and a missing MAC falls back to
     * the unique id. The tx power substitution applies only to Android advertisers and only
     * matters when an entry is created.
     */
    private fun updateAirdentifyList(mac: String?, uniqueId: String?, os: String?, major: Int, minor: Int, rssi: Int, txPower: Int, batteryPower: Int) {
        val localId = when {
            os == OS_IOS || os == OS_ANDROID -> Scramble.unscramblePersonId(major, minor)
            else -> formatDeviceId(major, minor)
        }

        // missing unique id falls back to the device id, missing mac to the unique id
        val deviceUniqueId = if (uniqueId.isNullOrEmpty()) localId else uniqueId
        val deviceMac = if (mac.isNullOrEmpty()) deviceUniqueId else mac
        val txPower = if (txPower == -12 && os == OS_ANDROID) -76 else txPower

        // An existing entry only receives the new rssi and battery; its MAC, OS and tx power keep
        // the values from the first sighting.
        if (nearbyDevices.containsKey(localId) && nearbyDevices[localId] != null) {
            nearbyDevices[localId]!!.update(rssi, batteryPower)
            if (logScanResults) log?.v(TAG_SCAN, "updateAirdentifyList - update: ${nearbyDevices[localId]}")
        } else {
            val newDevice = if (os == OS_IOS || os == OS_ANDROID) {
                AirdentifyPerson(deviceMac, os, localId, rssi, txPower)
            } else {
                AirdentifyBeacon(deviceMac, os, major, minor, deviceUniqueId, rssi, txPower, batteryPower)
            }

            // Only non-negative battery readings are copied onto a new entry.
            if (batteryPower >= 0)
                newDevice.batteryPercent = batteryPower

            nearbyDevices[localId] = newDevice

            if (logScanResults) log?.v(TAG_SCAN, "updateAirdentifyList - added:  $newDevice")

            // A config check is registered once per unique id, and only for kontakt.io beacons
            // whose MAC and unique id came from the scan itself rather than from the fallbacks.
            if (kontaktIoApiKey != NO_KONTAKT_API_KEY && os == OS_KONTAKT_IO && mac != null && uniqueId != null && !checkForConfig.containsKey(uniqueId))
                checkForConfig[uniqueId] = KontaktConfigCheck(localId, mac, uniqueId)
        }
    }

    /**
     * Instances come from get or tryGet through SingletonHolder, which calls the private
     * constructor.
     */
    companion object : SingletonHolder<BleManager, Context>(::BleManager) {
        private const val TAG = "com.renrivo.android.utilities.ble.BleManager"
        private const val TAG_KIO_CLOUD = "com.renrivo.android.utilities.ble.Kontaktio.Cloud"
        private const val TAG_SCAN = "com.renrivo.android.utilities.ble.BleManager.BleScan"
        private const val NO_KONTAKT_API_KEY = "noApiKey"
        /**
         * Read through safe calls everywhere, so logging is silent until setLogger has been
         * called.
         */
        internal var log: LogInstance? = null
            private set
        /**
         * Compared against the placeholder to decide whether the config checker runs, beacons are
         * queued for checks and network permissions are required; the SDK itself sees only the
         * value present at construction.
         */
        private var kontaktIoApiKey = NO_KONTAKT_API_KEY
        /**
         * Internal timeouts in milliseconds, changed through the synchronized setters and shared
         * by every instance.
         */
        internal var nearbyDeviceTimeout = 30000
        internal var nearbyHistoryTimeout = 60000

        const val OS_IOS = "ios"
        const val OS_ANDROID = "android"
        const val OS_KONTAKT_IO = "kontakt"
        const val OS_UNKNOWN = "n/a"

        /**
         * Distance estimates at or beyond this many metres are reported as -1.0.
         */
        private const val MaxDistance = 250 //meter
        /**
         * 1200000 ms, which is 20 minutes of scanning before scanCheckRunner requests a restart.
         */
        const val SCAN_RESTART_TIMEOUT = 1200000
        const val CONFIG_CHECK_INTERVAL = 900000 // 15 * 60 * 1000

        private val syncLogger = Object()

        /**
         * Example: major 12 and minor 345 give "12:345", the key used for beacons in
         * nearbyDevices.
         */
        @JvmStatic
        fun formatDeviceId(major: Int, minor: Int): String {
            return "$major:$minor"
        }

        /**
         * Estimates the distance in meters from the rssi and the tx power, -1.0 if unknown or too far away.
         */
        @JvmStatic
        fun calculateDistance(rssi: Int, txPower: Int): Double {
            // Both values must be negative. Examples with tx -59: rssi -59 gives ratio 1.0 and
            // 0.111 + 0.89976 = about 1.01 m; rssi -70 gives ratio about 1.186 and about 3.46 m;
            // rssi -50 gives ratio about 0.847, so the power-of-ten branch gives about 0.19 m.
            if (rssi < 0 && txPower < 0) {
                val bach = rssi * 1.0 / txPower
                val meters: Double = if (bach < 1) {
                    bach.pow(10.0)
                } else {
                    0.111 + 0.89976 * bach.pow(7.7095)
                }

                return if (meters < MaxDistance) meters else -1.0
            }

            return -1.0
        }

        @JvmStatic
        fun calculateRssiPercentage(rssi: Int): Int {
            // Linear between -100 and -50 dBm. Example: -75 gives (25) * 2 = 50; values at or
            // above -50 are clamped to 100, and values at or below -100 to 0.
            if (rssi >= -50)
                return 100

            if (rssi <= -100)
                return 0

            return (rssi + 100) * 2
        }

        @JvmStatic
        fun get(context: Context, kontaktIoApiKey: String? = null): BleManager {
            if (kontaktIoApiKey != null) BleManager.kontaktIoApiKey = kontaktIoApiKey
            return getInstance(context)
        }

        @JvmStatic
        fun tryGet(context: Context, kontaktIoApiKey: String? = null): BleManager? {
            if (kontaktIoApiKey != null) BleManager.kontaktIoApiKey = kontaktIoApiKey

            val manager = tryGetInstance(context)

            if (manager == null && initError != null) {
                log?.e(TAG, initError!!)
                System.out.println("ERROR: ${initError?.message}")
                initError?.printStackTrace()
            }

            return manager
        }

        /**
         * Writes are serialised on syncLogger; every instance uses the same logger because it
         * lives in the companion.
         */
        fun setLogger(logger: LogInstance) {
            synchronized(syncLogger) {
                log = logger
            }
        }

        /**
         * The PendingIntent doubles as the handle for the background Nearby subscription and is
         * needed again to unsubscribe.
         */
        private var backgroundScanPending: PendingIntent? = null
        private var foregroundMessageListener: NearbyMessageListener? = null

        @JvmStatic
        fun startNearbyBackgroundScanning(context: Context, subscription: NearbySubscription) {
            val filter = MessageFilter.Builder()
                    .includeIBeaconIds(UUIDs.airdentifyPersonIdBeaconProximityUUID_iOS, null, null)
                    .includeIBeaconIds(UUIDs.airdentifyPersonIdBeaconProximityUUID_android, null, null)
                    .includeIBeaconIds(UUIDs.chaynsBeaconProximityUUID, null, null)
                    .build()

            val subscribeOptions = SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setFilter(filter)
                    .setCallback(NearbyBackgroundSubscribeCallback(subscription))
                    .build()

            val receiver = NearbySubscriptionReceiver(Handler(context.mainLooper))
            receiver.setSubscription(subscription)
            NearbyBeaconService.receiver = receiver

            if (backgroundScanPending != null) {
                stopNearbyBackgroundScanning(context)
            }

            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call
            // for this service intent.
            backgroundScanPending = PendingIntent.getService(context, 0, Intent(context, NearbyBeaconService::class.java), PendingIntent.FLAG_UPDATE_CURRENT)

            Nearby.getMessagesClient(context).subscribe(backgroundScanPending!!, subscribeOptions)
        }

        @JvmStatic
        fun stopNearbyBackgroundScanning(context: Context) {
            if (backgroundScanPending != null) {
                Nearby.getMessagesClient(context).unsubscribe(backgroundScanPending!!)
                backgroundScanPending = null
            }
        }

        @JvmStatic
        fun startNearbyForegroundScanning(context: Context, subscription: NearbyForegroundSubscription) {
            val filter = MessageFilter.Builder()
                    .includeIBeaconIds(UUIDs.airdentifyPersonIdBeaconProximityUUID_iOS, null, null)
                    .includeIBeaconIds(UUIDs.airdentifyPersonIdBeaconProximityUUID_android, null, null)
                    .includeIBeaconIds(UUIDs.chaynsBeaconProximityUUID, null, null)
                    .build()

            val subscribeOptions = SubscribeOptions.Builder()
                    .setStrategy(Strategy.BLE_ONLY)
                    .setFilter(filter)
                    .setCallback(NearbyForegroundSubscribeCallback(subscription))
                    .build()

            if (foregroundMessageListener != null) {
                stopNearbyForegroundScanning(context)
            }

            foregroundMessageListener = NearbyMessageListener(NearbyForegroundMessageReceiver(subscription))
            Nearby.getMessagesClient(context).subscribe(foregroundMessageListener!!, subscribeOptions)
        }

        @JvmStatic
        fun stopNearbyForegroundScanning(context: Context) {
            // Does nothing when no foreground listener is held; the same listener instance is
            // needed to unsubscribe.
            if (foregroundMessageListener != null) {
                Nearby.getMessagesClient(context).unsubscribe(foregroundMessageListener!!)
                foregroundMessageListener = null
            }
        }
    }
}
