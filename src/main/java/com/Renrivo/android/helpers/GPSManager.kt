/*
 * Supplies the device location from one of two sources, chosen on every call by
 * SlitteApp.checkGooglePlayAvailability(): the Google Play fused location client, or the platform
 * LocationManager as a fallback. Initialisation seeds currentLocation with either a placeholder at
 * latitude and longitude -1 or the last network fix. startLiveLocationData stores a callback and
 * registers a listener, and each listener updates currentLocation before forwarding the fix;
 * stopLiveLocationData unregisters it. getLastLocation makes a one-shot request to the fused
 * client and drops to getLastLocationFallback when the result is null or fails. The fallback waits
 * for a single fix, or reports the placeholder with error code 1.
 */
package com.Renrivo.android.helpers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.renrivo.javaLogger.Log

object GPSManager {
    private val TAG = GPSManager::class.java.name

    private const val MIN_TIME_BW_UPDATES: Long = 1000 // in milliseconds
    private val MIN_DISTANCE_CHANGE_FOR_UPDATES = 5F // in meters

    private var locationLiveListener: LocationListener? = null
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Assigned only when initialisation finds Google Play available, and read only by the Play
     * branches of the start and stop methods.
     */
    private lateinit var requestLocationCallback: LocationCallback
    /**
     * Set by startLiveLocationData and called by both the fused and the platform live listeners;
     * stopLiveLocationData leaves it in place.
     */
    internal var liveLocationCallback: IValueCallback<GPSLocation?>? = null

    /**
     * Every branch of init assigns this, so lastKnownLocation can read it at any time; until a
     * real fix arrives it holds the "none" placeholder.
     */
    internal lateinit var currentLocation: Location

    init {
        // Placeholder used wherever no fix is available: provider "none", coordinates -1, -1.
        val noLocation = Location("none")
        noLocation.latitude = -1.0
        noLocation.longitude = -1.0

        if (SlitteApp.checkGooglePlayAvailability()) {
            if (SlitteApp.appContext != null) {
                fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(SlitteApp.appContext!!)
            }

            requestLocationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    // A result with no lastLocation stores the placeholder rather than null, so
                    // currentLocation stays non-null.
                    currentLocation = locationResult.lastLocation ?: noLocation
                    liveLocationCallback?.callback(GPSLocation(currentLocation))
                }
            }
            currentLocation = noLocation
        } else {
            // Without Play services, the last network-provider fix is used as the seed, but only
            // when a location permission is granted and an app context exists.
            val locationManager =
                if (hasGPSPermissions())
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                else null

            if (locationManager != null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: noLocation
                liveLocationCallback?.callback(GPSLocation(currentLocation))
            } else {
                currentLocation = noLocation
            }
        }
    }

    val lastKnownLocation: Location
        get() = currentLocation

    private fun hasGPSPermissions(): Boolean {
        // True when at least one of fine or coarse location is granted. For example, with coarse
        // granted and fine denied, the conjunction is true && false = false, and the negation
        // gives true. With no app context, the result is false.
        return if (SlitteApp.appContext != null) !(ContextCompat.checkSelfPermission(
            SlitteApp.appContext!!,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            SlitteApp.appContext!!,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) else false
    }

    fun stopLiveLocationData() {
        if (SlitteApp.checkGooglePlayAvailability()) {
            // The Play path removes the fused callback; the platform path only acts if a live
            // listener was created earlier.
            fusedLocationProviderClient?.removeLocationUpdates(requestLocationCallback)
        } else {
            if (locationLiveListener != null) {
                val locationManager =
                    if (hasGPSPermissions())
                        SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    else null
                locationManager?.removeUpdates(locationLiveListener!!)
            }
        }
    }

    fun startLiveLocationData(_callback: IValueCallback<GPSLocation?>) {
        liveLocationCallback = _callback
        if (SlitteApp.checkGooglePlayAvailability()) {
            // High-accuracy updates every 500 ms are requested on the main looper, so
            // onLocationResult runs on the main thread.
            val locationRequest = LocationRequest.create()
            locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            locationRequest.interval = 500
            locationRequest.fastestInterval = 500
            fusedLocationProviderClient?.requestLocationUpdates(
                locationRequest,
                requestLocationCallback,
                Looper.getMainLooper()
            )
        } else {
            val locationManager =
                if (hasGPSPermissions())
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                else null
            if (locationManager != null) {
                // Any earlier listener is unregistered before it is replaced, so calling start
                // twice leaves just one platform listener active.
                locationLiveListener?.let { locationManager.removeUpdates(it) }
                locationLiveListener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        currentLocation = location
                        liveLocationCallback?.callback(GPSLocation(location))
                    }
                }
                var isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER
                )
                // The network provider is preferred over GPS. If neither is enabled, nothing is
                // registered and the live callback never fires.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, locationLiveListener!!
                    )
                } else if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, locationLiveListener!!
                    )
                }
            }
        }
    }

    /**
     * This must also catch NULL
     */
    fun getLastLocation(callback: IValueCallback<GPSLocation>) {
        // Delivers exactly one result per successful path: the fused last location, or whatever
        // the fallback produces.
        if (SlitteApp.checkGooglePlayAvailability()) {

            val lastLocationTask = fusedLocationProviderClient?.lastLocation
            lastLocationTask?.let {
                // A successful task can still yield null, for example when no fix has been cached
                // yet; that case goes to the platform fallback.
                lastLocationTask.addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        callback.callback(GPSLocation(location))
                    } else {
                        getLastLocationFallback(callback)
                    }
                }
                    ?.addOnFailureListener { e ->
                        Log.d(TAG, e, "error getting last known location")
                        getLastLocationFallback(callback)
                    }
            }
        } else {
            getLastLocationFallback(callback)
        }
    }

    /**
     * Registers a temporary listener and answers on its first fix instead of returning a cached
     * one. Error code 1 is reported when permission or context is missing, when both providers are
     * off, or when a call throws.
     */
    internal fun getLastLocationFallback(callback: IValueCallback<GPSLocation>) {
        val locationManager =
            if (hasGPSPermissions())
                SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            else null
        if (locationManager != null) {
            try {
                val isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                val isNetworkEnabled = locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER
                )
                if (!isGPSEnabled && !isNetworkEnabled) {
                    val noLocation = Location("none")
                    noLocation.latitude = -1.0
                    noLocation.longitude = -1.0
                    callback.callback(GPSLocation(noLocation, 1))
                } else {
                    // Delivers the first fix and stops listening
                    val locationListener: LocationListener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // The listener is unregistered before the callback, so later fixes are
                            // not delivered to the same caller.
                            locationManager.removeUpdates(this)
                            callback.callback(GPSLocation(location))
                        }
                    }
                    // The network provider is tried first, as in the live path. GPS is used only
                    // when the network provider is disabled.
                    if (isNetworkEnabled) {
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener
                        )
                    } else {
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception from the provider queries or the registration is logged and
                // answered with the error placeholder, so the caller still receives a callback.
                Log.e(TAG, e)
                val noLocation = Location("none")
                noLocation.latitude = -1.0
                noLocation.longitude = -1.0
                callback.callback(GPSLocation(noLocation, 1))
            }
        } else {
            val noLocation = Location("none")
            noLocation.latitude = -1.0
            noLocation.longitude = -1.0
            callback.callback(GPSLocation(noLocation, 1))
        }
    }

    class GPSLocation : Location {
        private var errorCode: Int? = null

        @JvmOverloads
        constructor(l: Location, _errorCode: Int? = null) : super(l) {
            errorCode = _errorCode
        }

        fun getErrorCode(): Int? {
            return errorCode
        }
    }
}
