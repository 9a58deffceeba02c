/*
 * Decides whether the beacon detection service should run, from login state, a saved beacon
 * search, Bluetooth, Play Services and permissions. startOrStopServiceBasedOnSharedPreferences is
 * the entry point: it registers a Bluetooth receiver that calls back into it when Bluetooth turns
 * on and into stop when it turns off. start handles a one-time Nearby subscription that stands in
 * for the permission grant, then innerStartService launches DetectBeaconService.
 * SingletonServiceManager.detectBeaconService is the shared flag that every start and stop path
 * reads or writes to skip duplicate starts and stops. The search is stored as JSON with its save
 * time, and it counts as active only while it is not cancelled and its timeout has not elapsed.
 */
package com.Renrivo.android.slitte.service

import android.app.Activity
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.data.model.NearbyMessagesListenerExt
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.MessageListener
import com.google.gson.Gson
import com.renrivo.javaLogger.Log

/**
 * The constructor is private, so instances come only from getInstance or setInstance in the
 * companion.
 */
class DetectBeaconServiceHandler private constructor() {
    /**
     * Lock around issuing the Nearby subscribe in start; it does not cover the asynchronous
     * success or failure callbacks.
     */
    private val syncNearbyPermissionSubscribed = Any()

    /**
     * Guarded by syncBtReceiverRegistered so that each handler instance registers btStateReceiver
     * at most once.
     */
    private var btReceiverRegistered: Boolean = false
    private val syncBtReceiverRegistered = Any()

    /**
     * The same instance goes to subscribe and to unsubscribe, because Nearby unsubscribes by
     * listener identity.
     */
    internal val defaultMessageListener: MessageListener = NearbyMessagesListenerExt()

    private val gson = Gson()
    /**
     * One preference file with one key, so each saved search overwrites the previous one.
     */
    private val shPrefName = "beacon_search_name"
    private val shPrefKey = "beacon_search_key"

    private val btStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action ?: return

                if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                    // A missing extra yields -1 and matches no branch, and the turning-on and
                    // turning-off states are ignored too.
                    when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                        BluetoothAdapter.STATE_ON     -> {
                            Log.d(TAG, "btStateReceiver, bt is ON, start service...")
                            // With a null activity, start can only proceed if the Nearby
                            // permission was granted once before; true forces a start attempt even
                            // if the flag says it is running.
                            startOrStopServiceBasedOnSharedPreferences(null, true)
                        }
                        BluetoothAdapter.STATE_OFF    -> {
                            Log.d(TAG, "btStateReceiver, bt is ON, stop service...")
                            stop(SlitteApp.appContext!!)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "btStateReceiver - error in onReceive")
            }

        }
    }

    //region Start / Stop

    fun startOrStopServiceBasedOnSharedPreferences(activity: Activity?, allowRestart: Boolean) {
        // Only for chayns apps so far
        if (!SlitteApp.isChaynsApp) return

        // Only start service for logged in users
        if (!LoginManager.instance!!.isLoggedIn) {
            // Logged-out users get the service stopped; the Bluetooth receiver is not registered
            // on this path.
            destroy()
            return
        }

        // Registered before the search check, so later Bluetooth changes re-run this method even
        // if no active search exists yet.
        registerBluetoothStateReceiver(SlitteApp.appContext!!)

        // Only start when a beacon search was added before
        val beaconSearch = loadSavedBeaconSearch()
        // A missing, cancelled or expired search stops the service, which is a no-op when the flag
        // is already false.
        if (!mustStartService(beaconSearch)) {
            return stop(SlitteApp.appContext!!)
        }

        // With allowRestart false, a set flag ends the call here, so repeated calls do not start
        // the service twice.
        if (!allowRestart) {
            if (SingletonServiceManager.detectBeaconService) {
                Log.v(TAG, "service already started")
                return
            }
        }

        if (!BluetoothManager.getInstance().isBluetoothEnabled) {
            Log.i(TAG, "not starting, bt is off")
            return
        }

        if (!SlitteApp.isGooglePlayServicesAvailable) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        // The flag is set right after start returns, even when start bailed out early or its
        // Nearby subscription is still pending.
        if (NearbyForegroundScanManager.neccessaryPermissions.hasAtLeastOnePermissionGranted()) {
            // No permission dialog required, start detect beacon service
            start(SlitteApp.appContext!!, activity)
            SingletonServiceManager.detectBeaconService = true
        } else if (activity != null) {
            // Permissions are only requested when an activity is available; with a null activity
            // and no permission, nothing happens.
            PermissionManager.checkPermission(activity, NearbyForegroundScanManager.neccessaryPermissions, false) { isGranted ->
                try {
                    // Re-read because the saved search may have been changed or cancelled while
                    // the dialog was open.
                    val beaconSearchNew = loadSavedBeaconSearch()

                    if (isGranted && mustStartService(beaconSearchNew)) {
                        // Start service
                        start(SlitteApp.appContext!!, activity)
                        SingletonServiceManager.detectBeaconService = true
                    } else {
                        // Stop service
                        stop(SlitteApp.appContext!!)
                        SingletonServiceManager.detectBeaconService = false
                    }
                } catch (e: Exception) {
                    Log.w(TAG, e, "exception in start service")
                }
            }
        }
    }

    /**
     * The checks are repeated because this is also reached later from the permission callback,
     * when state may have changed.
     */
    private fun start(context: Context, activity: Activity?) {
        if (!BluetoothManager.getInstance().isBluetoothEnabled) {
            Log.i(TAG, "not starting, bt is off")
            return
        }

        if (!SlitteApp.isGooglePlayServicesAvailable) {
            Log.w(TAG, "not starting, play services not available")
            return
        }

        val beaconLocationManager = BeaconLocationManager
        val hasGrantedNearbyPermissionOnce = beaconLocationManager.wasNearbyPermissionGrantedOnce()

        // Without an activity, the Nearby subscription cannot be used to obtain consent, so the
        // stored once-granted flag is required.
        if (activity == null) {
            if (!hasGrantedNearbyPermissionOnce) {
                Log.w(TAG, "nearby permission were not granted yet")
                return
            }

            innerStartService(context)
        } else {
            if (hasGrantedNearbyPermissionOnce) {
                innerStartService(context)
            } else {
                synchronized(syncNearbyPermissionSubscribed) {
                    // Subscribing once lets Nearby ask for its permission; unsubscribe again right after
                    val messagesClient = Nearby.getMessagesClient(activity, NearbyForegroundScanManager.bleOptions)
                    // On success the grant is persisted, the listener is unsubscribed, and the
                    // service starts once unsubscribe completes, whether or not it succeeded; on
                    // failure false is stored and the service is stopped.
                    messagesClient.subscribe(defaultMessageListener, NearbyForegroundScanManager.bleSubscribeOptions).also { task ->
                        task.addOnSuccessListener {
                            try {
                                beaconLocationManager.saveNearbyPermissionGrantedOnceSecure(true)

                                messagesClient.unsubscribe(defaultMessageListener).also { task ->
                                    task.addOnCompleteListener {
                                        innerStartService(context)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.w(TAG, e, "error in onSuccess()")
                            }
                        }.addOnFailureListener {
                            try {
                                beaconLocationManager.saveNearbyPermissionGrantedOnceSecure(false)

                                stop(SlitteApp.appContext!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.w(TAG, e, "error in onFailure()")
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun innerStartService(context: Context) {
        try {
            val serviceIntent = Intent(context, DetectBeaconService::class.java)
            // When the flag is already true, the service's notification is posted under its id
            // first, replacing any existing one with that id.
            if (SingletonServiceManager.detectBeaconService) {
                // Show notification
                val notification = DetectBeaconService.notificationToShow
                val notificationService = SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationService.notify(DetectBeaconService.notificationId, notification)
            }

            // From API 26 a background start needs startForegroundService, after which the service
            // must call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startServiceIntent(serviceIntent)
            }

            SingletonServiceManager.detectBeaconService = true
        } catch (e: Exception) {
            Log.w(TAG, e, "error in innerStartService()")
        }
    }

    fun destroy() {
        try {
            stop(SlitteApp.appContext!!)
        } catch (e: Exception) {
            Log.w(TAG, e, "error in onDestroy() (stop service)")
        }
    }

    /**
     * stopService is sent only while the flag is true, then the flag is cleared, so a second call
     * does nothing.
     */
    private fun stop(context: Context) {
        if (SingletonServiceManager.detectBeaconService) {
            context.stopService(Intent(context, DetectBeaconService::class.java))
            SingletonServiceManager.detectBeaconService = false
        }
    }

    //region Bluetooth

    private fun registerBluetoothStateReceiver(context: Context) {
        synchronized(syncBtReceiverRegistered) {
            try {
                if (!btReceiverRegistered) {
                    context.registerReceiver(btStateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
                    btReceiverRegistered = true
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "registerReceiver() btStateReceiver error")
            }
        }
    }

    //endregion

    //region Shared Preferences

    @Throws(Exception::class)
    fun saveBeaconSearch(beaconSearch: DetectBeaconsCall) {
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception for the caller.
        val editor = SlitteApp.appContext!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE).edit()
        // The current time in milliseconds becomes the start point that mustStartService measures
        // the timeout from.
        val beaconSearchWrapper = DetectBeaconsCallWrapper(beaconSearch, System.currentTimeMillis())
        val json = gson.toJson(beaconSearchWrapper)
        editor.putString(shPrefKey, json)

        if (!editor.commit()) {
            throw Exception("save beacon search failed")
        }
    }

    fun loadSavedBeaconSearch(): DetectBeaconsCallWrapper? {
        val savedJson = SlitteApp.appContext!!.getSharedPreferences(shPrefName, Context.MODE_PRIVATE)
            .getString(shPrefKey, null)

        // Null or empty means no search; malformed JSON makes Gson throw, and the exception
        // propagates to the caller.
        return if (savedJson == null || savedJson.isEmpty()) {
            null // no saved search available
        } else gson.fromJson(savedJson, DetectBeaconsCallWrapper::class.java)

    }

    private fun mustStartService(beaconSearchWrapper: DetectBeaconsCallWrapper?): Boolean {
        val beaconSearch = beaconSearchWrapper?.detectBeaconCall
        if (beaconSearchWrapper == null || beaconSearch == null) return false

        // A cancelled search never starts the service, whatever its timeout.
        if (!beaconSearch.cancel) {
            // timeout is treated as seconds and converted to milliseconds, so 300 becomes 300000;
            // converting to Long before multiplying keeps large values from overflowing Int.
            val isTimeout = StaticMethods.isTimeout(beaconSearchWrapper.saveTimestamp, beaconSearch.timeout.toLong() * 1000)
            return !isTimeout
        }

        return false
    }

    //endregion

    companion object {
        private const val TAG = "DetectBeaconServiceHandler"

        //region Singleton

        private var instance: DetectBeaconServiceHandler? = null
        private val syncInstance = Any()

        /**
         * Lazily creates the handler under syncInstance, so concurrent first calls share one
         * instance.
         */
        fun getInstance(): DetectBeaconServiceHandler? {
            synchronized(syncInstance) {
                if (instance == null) {
                    instance = DetectBeaconServiceHandler()
                }

                return instance
            }
        }

        /**
         * Writes without the lock; setting null makes the next getInstance build a fresh handler
         * whose receiver flag starts false.
         */
        fun setInstance(instance: DetectBeaconServiceHandler?) {
            Companion.instance = instance
        }

        //endregion
    }
}
