/*
 * Runs a foreground service that takes device locations, from the Play services fused provider or,
 * when that is unavailable, from the platform LocationManager, and posts each fix as JSON to a URL
 * from the current tracking parameters. A client binds, gets the instance through LocalBinder and
 * calls startService, which saves the parameters, starts the service, shows the notification and
 * registers for updates. Each fix is posted with a per-site bearer token cached in the service.
 * After maxErrorCount consecutive failed posts, updates stop and an error notification offers
 * retry or stop, both handled in onStartCommand.
 */
package com.Renrivo.android.slitte.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall
import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall.TrackingParams
import com.Renrivo.android.extensions.ContinuationCallback
import com.Renrivo.android.extensions.isSiteId
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.getPendingIntentFlag
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Extends LifecycleService so the launchWhenCreated and launchWhenStarted blocks below are tied to
 * the service lifecycle and run only while it is at least in that state.
 */
class LocationTrackingService : LifecycleService() {

    companion object {
        /**
         * Both notification buttons send an Intent back to this service carrying one of these
         * actions, and onStartCommand compares the incoming action against them.
         */
        private const val INTENT_ACTION_STOP = "com.Renrivo.android.slitte.service.LocationTrackingService.stop"
        private const val INTENT_ACTION_RETRY = "com.Renrivo.android.slitte.service.LocationTrackingService.retry"
        /**
         * The standard and error notifications share this ID, so the error notification replaces
         * the foreground one in place, and the cancel in stopService removes whichever is showing.
         */
        private const val NOTIFICATION_ID = 12345678
        private const val CHANNEL_ID = "location_tracking_channel"
        /**
         * Used both as the fused request interval and as the LocationManager minimum time when
         * trackingSettings.interval is null, giving one update about every 10 s.
         */
        private const val DEFAULT_UPDATE_INTERVAL_IN_MS = 10000L

        internal const val TAG = "LocationTrackingService"
    }

    private val binder = LocalBinder()

    /**
     * Null until startService runs; stopService replaces it with TrackingParams(enabled = false)
     * rather than null, so isServiceRunning reports false afterwards.
     */
    var params: TrackingParams? = null
        internal set
    /**
     * Receives an ActionValue when the user stops tracking and an ErrorValue when a post fails. If
     * invoking it throws, it is set to null so a broken client is not called again. It is also
     * cleared on unbind and on stop.
     */
    var statusListener: ((Any) -> Unit)? = null

    /**
     * Counts consecutive failed posts. It is reset by a successful post, by startService and by
     * the retry action, so the limit below applies to an unbroken run of failures.
     */
    private var errorCount = 0
    private var maxErrorCount = 5
    private var expirationJob: Job? = null

    private val notificationManager by lazy { getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager }
    private val fusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    private val httpClient by lazy { OkHttpClient() }
    /**
     * Evaluated once, when the service object is constructed, from the application context. It
     * stays null if neither fine nor coarse location permission was granted at that moment, and
     * then the fallback path in startLocationTracking returns false.
     */
    private val locationManager: LocationManager? = SlitteApp.getAppContext()?.let { context ->
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) null else context.getSystemService(LOCATION_SERVICE) as LocationManager
    }
    /**
     * Both callbacks are assigned in onCreate, so start and stop tracking must not run before the
     * service is created.
     */
    private lateinit var locationCallback: LocationCallback
    private lateinit var locationListener: LocationListener

    /**
     * Token cache keyed by site id. A cached token is reused only while the requested site id
     * equals the stored one and the token is non-null.
     */
    private var _locationAccessToken: String? = null
    private var _locationAccessTokenSiteId: String? = null

    fun isServiceRunning() = params?.enabled ?: false

    /**
     * The stop button is a service PendingIntent back to this class, and tapping the body opens
     * the splash activity. Title and text fall back to TextStrings defaults when the parameters
     * carry no notificationSettings.
     */
    private fun getStandardNotification(): Notification {
        val stopIntent = Intent(this, javaClass).apply { action = INTENT_ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        val notificationActivityIntent = Intent(
            this,
            SlitteSplashScreenActivity::class.java
        )

        val contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationActivityIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .addAction(NotificationCompat.Action(null, TextStrings.LocationTrackingService.notificationStopActionText, stopPendingIntent))
            .setContentIntent(contentIntent)
            .setContentText(params?.notificationSettings?.text ?: TextStrings.LocationTrackingService.defaultNotificationText)
            .setContentTitle(params?.notificationSettings?.title ?: TextStrings.LocationTrackingService.defaultNotificationTitle)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setTicker(params?.notificationSettings?.text ?: TextStrings.LocationTrackingService.defaultNotificationText)
            .setWhen(System.currentTimeMillis())
            .also {
                // A resource integer picks the small icon: the value 1 selects push, and any other
                // value selects the alternative drawable.
                if (resources.getInteger(R.integer.icontransparence) == 1)
                    it.setSmallIcon(R.drawable.push)
                else
                    it.setSmallIcon(R.drawable.push_chayns)
            }
            .build()
    }

    /**
     * Same layout as the standard notification, plus a retry button, with fixed error text. Stop
     * and retry both use request code 0, but their Intents differ by action, so they remain
     * separate PendingIntents.
     */
    private fun getErrorNotification(): Notification {
        val stopIntent = Intent(this, javaClass).apply { action = INTENT_ACTION_STOP }
        val stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        val retryIntent = Intent(this, javaClass).apply { action = INTENT_ACTION_RETRY }
        val retryPendingIntent = PendingIntent.getService(this, 0, retryIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        val notificationActivityIntent = Intent(
            this,
            SlitteSplashScreenActivity::class.java
        )

        val contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationActivityIntent, getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .addAction(NotificationCompat.Action(null, TextStrings.LocationTrackingService.errorNotificationActionRetry, retryPendingIntent))
            .addAction(NotificationCompat.Action(null, TextStrings.LocationTrackingService.notificationStopActionText, stopPendingIntent))
            .setContentIntent(contentIntent)
            .setContentText(TextStrings.LocationTrackingService.errorNotificationText)
            .setContentTitle(params?.notificationSettings?.title ?: TextStrings.LocationTrackingService.defaultNotificationTitle)
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setTicker(TextStrings.LocationTrackingService.errorNotificationText)
            .setWhen(System.currentTimeMillis())
            .also {
                if (resources.getInteger(R.integer.icontransparence) == 1)
                    it.setSmallIcon(R.drawable.push)
                else
                    it.setSmallIcon(R.drawable.push_chayns)
            }
            .build()
    }

    /**
     * Interval and fastestInterval get the same value, so updates arrive no faster than
     * configured. For example, with no interval set, both are 10000 ms. The expiration duration is
     * applied only when present.
     */
    private fun getLocationRequest() =
        LocationRequest.create().apply {
            val interval = params?.trackingSettings?.interval ?: DEFAULT_UPDATE_INTERVAL_IN_MS

            setInterval(interval)
            fastestInterval = interval
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            params?.trackingSettings?.expirationDuration?.let { duration -> setExpirationDuration(duration) }
        }

    /**
     * Runs on IO because it may call LoginManager. If the user is logged out or the web token has
     * expired, it clears the cache and returns null. A missing or invalid site id returns whatever
     * token is cached, without fetching. A matching cached token is reused. Otherwise a new token
     * is fetched: status 200 caches it together with its site, and any other status clears the
     * cache and returns null.
     */
    private suspend fun getLocationAccessToken(): String? = withContext(Dispatchers.IO) {
        if (!LoginManager.getInstance().isLoggedIn || LoginManager.getInstance().isWebTokenExpired) {
            // Reset token because we will return null here but might return the previous token on next call because it is still valid
            _locationAccessTokenSiteId = null
            _locationAccessToken = null

            return@withContext null
        }

        // For example, with siteId absent and nothing cached, this returns null, and the callers
        // then throw LoggedOutException.
        val siteId = params?.trackingSettings?.siteId?.takeIf { it.isSiteId() } ?: return@withContext _locationAccessToken

        fun tryUsingExistingToken() = siteId == _locationAccessTokenSiteId && _locationAccessToken != null

        if (tryUsingExistingToken())
            return@withContext _locationAccessToken

        val (statusCode, token) = LoginManager.getInstance().getLocationAccessToken(siteId, false)

        if (statusCode == 200) {

            _locationAccessToken = token
            _locationAccessTokenSiteId = siteId

            return@withContext token
        }

        _locationAccessToken = null
        _locationAccessTokenSiteId = null

        return@withContext null
    }

    /**
     * Creates both callbacks before any tracking can start, then registers the notification
     * channel that startForeground's notification needs on API 26 and later.
     */
    override fun onCreate() {
        super.onCreate()

        locationCallback = object : LocationCallback() {

            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)

                // The location is processed in a lifecycle coroutine because posting suspends. A
                // LoggedOutException means no token could be obtained, and the service then shuts
                // itself down.
                lifecycleScope.launchWhenStarted {
                    try {
                        locationResult.lastLocation?.let { onNewLocation(it) }
                    } catch (e: LoggedOutException) {
                        stopService()
                    }
                }

            }

            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                super.onLocationAvailability(locationAvailability)

                // Only losses of availability are reported, sent to the backend as an event
                // message. Regained availability is ignored.
                if (!locationAvailability.isLocationAvailable)
                    lifecycleScope.launchWhenStarted {
                        try {
                            onEvent("Location not available")
                        } catch (e: LoggedOutException) {
                            stopService()
                        }
                    }
            }
        }

        locationListener = object : LocationListener {

            override fun onLocationChanged(lastLocation: Location) {
                lifecycleScope.launchWhenStarted {
                    try {
                        onNewLocation(lastLocation)
                    } catch (e: LoggedOutException) {
                        stopService()
                    }
                }
            }

            // Provider status and enable or disable changes are ignored. Only location fixes are
            // handled.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

            }

            override fun onProviderEnabled(provider: String) {

            }

            override fun onProviderDisabled(provider: String) {

            }
        }

        // The channel is created with default importance and must exist before a notification on
        // this channel can be shown on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the notification channel
            val name = "Standort Service"
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Only the stop and retry actions do anything here. The plain start Intent from startService
     * just passes through. START_NOT_STICKY means the system does not recreate the service after
     * killing it, so tracking resumes only through the restore in onBind.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        val shouldStop = intent?.action == INTENT_ACTION_STOP
        val shouldRetry = intent?.action == INTENT_ACTION_RETRY

        if (shouldStop) {
            try {
                // The listener is told about the cancellation before stopService clears it. A
                // listener that throws is dropped so that stopping still proceeds.
                statusListener?.invoke(
                    ProvideLocationTrackingCall.ActionValue(
                        params,
                        false,
                        "User cancelled the location tracking"
                    )
                )
            } catch (e: Throwable) {
                statusListener = null
            }

            stopService()
        }
        else if (shouldRetry) {
            // Retry keeps the existing params and only resets the failure count before registering
            // for updates again.
            errorCount = 0
            startLocationTracking()
        }

        return START_NOT_STICKY
    }

    /**
     * Returns the binder at once and restores state asynchronously. It reads the saved settings on
     * IO; if the user is logged out, stopService persists disabled settings, and if the last
     * session was enabled, tracking restarts.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)

        this.lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.IO) {
                val params = LoginManager.getInstance().getLocationTrackingSettings()

                if (!LoginManager.getInstance().isLoggedIn) {
                    // Reset stored settings
                    stopService()
                } else if (params?.enabled == true) {
                    // Start listener again if last session was available
                    withContext(Dispatchers.Main) { startService(params) }
                }
            }
        }

        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Clears the listener so the client that unbound is not called again, while tracking
        // itself continues.
        statusListener = null

        return super.onUnbind(intent)
    }

    /**
     * Resets the failure count, stores the params in memory and as JSON under
     * PREF_LOCATION_TRACKING_SETTINGS, then starts the service by Intent so it keeps running
     * beyond the binding. It returns whether update registration succeeded.
     */
    fun startService(params: TrackingParams, listener: ((Any) -> Unit)? = null): Boolean {
        errorCount = 0
        this.params = params

        Preferences.setPreference(
            applicationContext,
            "PREF_LOCATION_TRACKING_SETTINGS",
            Gson().toJson(params)
        )

        statusListener = listener

        startServiceIntent(Intent(applicationContext, javaClass))

        return startLocationTracking()
    }

    /**
     * Clears only the cached token and keeps the site id. Because reuse needs a non-null token,
     * the next lookup fetches a fresh one.
     */
    fun onNewToken() {
        Log.i(TAG, "onNewToken")

        _locationAccessToken = null
    }

    /**
     * Unregistering and cancelling the expiration job happen synchronously. Cancelling the
     * notification, persisting disabled params, clearing the token cache and listener, and
     * stopping the service run in a coroutine once the service is created. The return value
     * reflects only the synchronous part.
     */
    fun stopService(): Boolean {
        try {
            stopLocationTracking()
            expirationJob?.cancel()

            this.lifecycleScope.launchWhenCreated {
                withContext(Dispatchers.IO) {
                    notificationManager.cancel(NOTIFICATION_ID)
                }

                // Persisting enabled = false keeps onBind's restore from restarting tracking
                // later.
                params = TrackingParams(
                    enabled = false
                )

                Preferences.setPreference(
                    applicationContext,
                    "PREF_LOCATION_TRACKING_SETTINGS",
                    Gson().toJson(params)
                )

                _locationAccessTokenSiteId = null
                _locationAccessToken = null

                statusListener = null

                // stopForeground and stopSelf are called on Main after the notification has been
                // cancelled.
                withContext(Dispatchers.Main) {
                    stopForeground(true)
                    stopSelf()
                }
            }
        }
        catch (e: Exception) {
            return false
        }

        return true
    }

    /**
     * Play path: the service goes foreground first, then any existing callback registration is
     * removed before requesting again, so retry or a repeated start does not register twice. If
     * that throws, it leaves the foreground and returns false.
     */
    private fun startLocationTracking(): Boolean {
        if (SlitteApp.checkGooglePlayAvailability()) {
            startForeground(NOTIFICATION_ID, getStandardNotification())

            try {
                fusedLocationProviderClient.also {
                    it.removeLocationUpdates(locationCallback)
                    it.requestLocationUpdates(getLocationRequest(), locationCallback, Looper.myLooper()!!)
                }

                // After duration ms the job calls stopService, which ends tracking entirely.
                params?.trackingSettings?.expirationDuration?.let { duration ->
                    expirationJob = lifecycleScope.launchWhenStarted {
                        delay(duration)
                        stopService()
                    }
                }

                return true
            }
            catch (exception: Exception) {
                stopForeground(true)
            }
        }
        else {
            // Fallback path: the network provider is preferred, then GPS, each with a 5 m minimum
            // distance. If neither is enabled or locationManager is null, it returns false without
            // going foreground.
            if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, params?.trackingSettings?.interval ?: DEFAULT_UPDATE_INTERVAL_IN_MS, 5f, locationListener)
            }
            else if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, params?.trackingSettings?.interval ?: DEFAULT_UPDATE_INTERVAL_IN_MS, 5f, locationListener)
            }
            else return false

            startForeground(NOTIFICATION_ID, getStandardNotification())

            params?.trackingSettings?.expirationDuration?.let { duration ->
                expirationJob = lifecycleScope.launchWhenStarted {
                    delay(duration)
                    stopService()
                }
            }

            return true
        }

        // Reached only when the Play services path threw.
        return false
    }

    /**
     * Rechecks Play services availability to pick the same source that startLocationTracking
     * registered with.
     */
    internal fun stopLocationTracking() {
        if (SlitteApp.checkGooglePlayAvailability())
            fusedLocationProviderClient.removeLocationUpdates(locationCallback)
        else
            locationManager?.removeUpdates(locationListener)
    }

    /**
     * Thrown when no access token can be obtained. Each caller catches it and stops the service.
     */
    internal class LoggedOutException : Exception()

    /**
     * Throws LoggedOutException when there is no token and IllegalStateException when no post URL
     * is set. Velocity is Location.speed and is included only when includesVelocity is true.
     * Successful posts reset the failure count. Failed responses increment it and are reported to
     * the listener. Thrown exceptions are logged and reported without changing the count.
     */
    internal suspend fun onNewLocation(location: Location) {
        withContext(Dispatchers.IO) {
            getLocationAccessToken() ?: throw LoggedOutException()

            val url = params?.trackingSettings?.postUrl ?: throw IllegalStateException("Settings or url cannot be null")

            val body =
                Gson().toJson(
                    OnNewLocationBody(
                        lat = location.latitude,
                        lng = location.longitude,
                        velocity = if (params?.trackingSettings?.includesVelocity == true) location.speed else null
                    )
                ).toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .header("Authorization", "Bearer ${getLocationAccessToken()}")
                .url(url)
                .post(body)
                .build()

            try {
                val call = httpClient.newCall(request)

                // Enqueue the call and suspend until its response arrives
                suspendCancellableCoroutine<Response> { continuation ->
                    val callback = ContinuationCallback(call, continuation)
                    call.enqueue(callback)
                    continuation.invokeOnCancellation(callback)
                }.use { response ->
                    if (response.isSuccessful) {
                        errorCount = 0

                        Log.v(TAG, "Posting location information successful")
                    } else {
                        errorCount += 1

                        Log.e(
                            TAG,
                            "Posting location information failed",
                            LogData()
                                .add("url", url)
                                .add("code", response.code)
                                .add("errorCount", errorCount)
                        )

                        // With maxErrorCount 5, failures 1 to 4 are only reported. On the fifth,
                        // updates are removed, the error notification replaces the standard one
                        // under the same ID, and the listener is told.
                        if (errorCount < maxErrorCount) {
                            try {
                                statusListener?.invoke(
                                    ProvideLocationTrackingCall.ErrorValue(
                                        params,
                                        response.code,
                                        response.body?.string()
                                    )
                                )
                            } catch (e: Throwable) {
                                Log.e(
                                    TAG,
                                    e,
                                    "StatusListener counter error",
                                    LogData().add("url", url).add("code", response.code).add("errorCount", errorCount)
                                )

                                statusListener = null
                            }
                        } else {
                            stopLocationTracking()

                            NotificationManagerCompat.from(this@LocationTrackingService).notify(NOTIFICATION_ID, getErrorNotification())

                            try {
                                statusListener?.invoke(
                                    ProvideLocationTrackingCall.ErrorValue(
                                        params,
                                        response.code,
                                        response.body?.string()
                                    )
                                )
                            } catch (e: Throwable) {
                                Log.e(
                                    TAG,
                                    e,
                                    "StatusListener stop error",
                                    LogData().add("url", url).add("code", response.code).add("errorCount", errorCount)
                                )

                                statusListener = null
                            }
                        }
                    }
                }
            } catch (exception: Exception) {
                Log.w(TAG, exception, "Posting location information failed with exception", LogData().add("url", url))

                try {
                    statusListener?.invoke(
                        ProvideLocationTrackingCall.ErrorValue(
                            params,
                            null,
                            "Posting location to backend failed with exception: ${exception.message}"
                        )
                    )
                } catch (e: Throwable) {
                    Log.e(TAG, e, "StatusListener catch error", LogData().add("url", url).add("errorCount", errorCount))

                    statusListener = null
                }
            }
        }
    }

    /**
     * Uses the same token check and bearer header as onNewLocation. Unlike onNewLocation, a
     * missing URL returns quietly, and failures are only logged, without counting or notifying the
     * listener.
     */
    internal suspend fun onEvent(message: String) {
        withContext(Dispatchers.IO) {
            getLocationAccessToken() ?: throw LoggedOutException()

            val url = params?.trackingSettings?.postUrl ?: return@withContext

            val body = Gson().toJson(
                OnEventBody(
                    message = message
                )
            ).toRequestBody("application/json; charset=utf-8".toMediaType())

            val request = Request.Builder()
                .header("Authorization", "Bearer ${getLocationAccessToken()}")
                .url(url)
                .post(body)
                .build()

            try {
                val call = httpClient.newCall(request)

                // Enqueue the call and suspend until its response arrives
                suspendCancellableCoroutine<Response> { continuation ->
                    val callback = ContinuationCallback(call, continuation)
                    call.enqueue(callback)
                    continuation.invokeOnCancellation(callback)
                }.use { response ->
                    if (!response.isSuccessful) {
                        Log.e(TAG, "Posting location event failed", LogData().add("url", url).add("code", response.code))
                    } else {
                        Log.v(TAG, "Posting location event successful")
                    }
                }
            } catch (exception: Exception) {
                Log.w(TAG, exception, "Posting location event failed with exception", LogData().add("url", url))
            }
        }
    }

    /**
     * Lets a component expose a nullable reference to this service.
     */
    interface LocationTracker {

        var locationTrackingService: LocationTrackingService?

    }

    /**
     * Hands out the service instance itself, so clients bound in the same process call its methods
     * directly.
     */
    inner class LocalBinder : Binder() {

        fun getService() = this@LocationTrackingService

    }

    /**
     * Gson turns this into an object with lat, lng and velocity fields. With Gson's default
     * settings a null velocity is left out of the JSON.
     */
    private data class OnNewLocationBody(
        val lat: Double,
        val lng: Double,
        val velocity: Float?
    )

    /**
     * Serialized as the JSON body of onEvent, carrying only the message text.
     */
    private data class OnEventBody(
        val message: String
    )
}
