/*
 * Answers two kinds of web calls, a geo location request and a location tracking request, and
 * sends each result back through the Kotlin callback that came with the call. For a geo location
 * request, a null callback stops live updates. Otherwise the location permission is checked, and
 * the caller gets either one location or a stream of locations through the web view's GEO_LOCATION
 * callback slot. For a tracking request, the code first checks that the hosting activity is a
 * LocationTrackingService.LocationTracker. It then reports the service status, stops the service,
 * or validates the settings, asks for permission and an optional confirm dialog, and starts it.
 */
package com.Renrivo.android.slitte.web.call

import android.webkit.URLUtil

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.extensions.isSiteId
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.startLiveGeoLocation
import com.Renrivo.android.slitte.web.stopLiveGeoLocation
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

import kotlin.reflect.KFunction

class ChaynsGeoLocationFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {
    
    companion object {
        @JvmStatic
        private val TAG = ChaynsGeoLocationFactory::class.java.simpleName
    }
    
    /**
     * A null callback means the caller wants updates stopped. Otherwise permanent chooses between
     * one location (false) and continuous live updates (true).
     */
    fun handleGeoLocationCall(permanent: Boolean, callback: ((Any) -> Unit)?) {
        if (callback == null) {
            unregisterGeoLocationChange()
        } else {
            registerGeoLocationChange(permanent, callback)
        }
    }
    
    private fun registerGeoLocationChange(permanent: Boolean, callback: (RequestGeoLocationCall.GeoLocation) -> Unit) {
        
        // This shortcut runs only when all three checks hold. It skips the permission request and
        // at once returns the last known location with a fixed error code of 1.
        if (ProminentDisclosureUtil.wasLocationGranted() && !PermissionManager.PERMISSIONS.LOCATION.hasAllPermissionGranted() && PermissionManager.permissionDeniedBefore(webView.getActivity(), 251)) {
            
            // location was granted in the prominent disclosure but the permission was denied before, return the last known location
            val lastLocation = GPSManager.lastKnownLocation
            
            callback.invoke(RequestGeoLocationCall.GeoLocation(
                    lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getSpeed(),
                    1)
            )
            return
        }
        
        // The result arrives asynchronously in this lambda, so the callback is invoked later and
        // not before this method returns.
        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, false, false) { permissionGranted ->
            if (permissionGranted) {
                if (!permanent) {
                    // For a one-shot request, a null last location means the callback is never
                    // invoked.
                    GPSManager.getLastLocation { location: GPSManager.GPSLocation? ->
                        location?.let {
                            callback.invoke(RequestGeoLocationCall.GeoLocation(
                                    it.getLatitude(), it.getLongitude(), it.getSpeed(), it.getErrorCode())
                            )
                        }
                    }
                } else {
                    
                    // The callback is stored before live updates start, so the first update
                    // already has a receiver. It stays registered until
                    // unregisterGeoLocationChange removes it.
                    webView.setCallback(ChaynsWebViewCallback.GEO_LOCATION, IValueCallback { location: GPSManager.GPSLocation ->
                        callback.invoke(RequestGeoLocationCall.GeoLocation(
                                location.getLatitude(), location.getLongitude(), location.getSpeed(), location.getErrorCode())
                        )
                    })
                    webView.startLiveGeoLocation()
                }
            } else {
                // permission not granted, return the last known location
                val lastLocation = GPSManager.lastKnownLocation
                
                // On a denied permission the caller still gets an answer: the last known location
                // with the same fixed error code 1 as the shortcut above.
                callback.invoke(RequestGeoLocationCall.GeoLocation(
                        lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getSpeed(),
                        1)
                )
            }
        }
    }
    
    /**
     * Live updates are stopped first and then the callback is removed. It is called with a null
     * callback from handleGeoLocationCall.
     */
    private fun unregisterGeoLocationChange() {
        webView.stopLiveGeoLocation()
        webView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
    }
    
    /**
     * A null params asks for the status, enabled params start tracking, and disabled params stop
     * it. Every failure is reported as an ActionValue with false and a message instead of being
     * thrown.
     */
    fun provideLocationTracking(params: ProvideLocationTrackingCall.TrackingParams?, callback: (Any) -> Unit) {
        
        // This guard makes the LocationTracker casts below safe to run. When it fails, the error
        // is logged together with the activity class name.
        if (webView.getActivity() !is LocationTrackingService.LocationTracker) {
            val data = LogData().add("activity_class", webView.getActivity().javaClass.getName())
            Log.e(TAG, "Call 287 failed because the activity of the calling webview does not extend LocationTracker", data)
            
            callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "This webview does not support the use of the location tracking feature, this should not happen"))
            return
        }
        
        when {
            params == null -> {
                // A missing tracking service is reported as not running.
                val isServiceRunning = (webView.getActivity() as LocationTrackingService.LocationTracker).locationTrackingService?.isServiceRunning() ?: false
                
                // The current status goes out right away. The same callback then becomes the
                // service's status listener, so later status changes reach the caller too; with no
                // service, no listener is set.
                callback.invoke(ProvideLocationTrackingCall.StatusValue(params, isServiceRunning))
                (webView.getActivity() as LocationTrackingService.LocationTracker).locationTrackingService?.statusListener = callback::invoke
            }
            params.getEnabled() -> {
                val trackingSettings = params.getTrackingSettings()
                
                // The checks run in order and only the first failure is reported. For example, a
                // valid postUrl with an interval of 500 is rejected, while 1000 passes on to the
                // siteId check.
                when {
                    trackingSettings == null -> {
                        callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "tracking settings cannot be null when enabling location tracking"))
                    }
                    !URLUtil.isNetworkUrl(trackingSettings.getPostUrl()) -> {
                        callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "postUrl has to be a valid network url"))
                    }
                    trackingSettings.getInterval() < 1000 -> {
                        callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "interval cannot be smaller than 1000ms when enabling location tracking"))
                    }
                    !trackingSettings.getSiteId().isSiteId() -> {
                        callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "siteId invalid"))
                    }
                    else -> {
                        // The permission check runs only after all settings are valid. Its last
                        // flag is true here, unlike the geo location request, which passes false.
                        PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, false, true) { permissionGranted ->
                            when {
                                !permissionGranted -> {
                                    callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "Location permission has been denied or the location setting was not enabled."))
                                }
                                // Without dialog settings, tracking starts with no confirmation
                                // from the user.
                                params.getDialogSettings() == null -> {
                                    startLocationTracking(params, callback)
                                }
                                else -> {
                                    
                                    // The dialog is built on the UI thread. A missing title
                                    // becomes an empty string, and a missing text or button label
                                    // falls back to the TextStrings defaults. Confirming starts
                                    // tracking, and cancelling reports a rejection.
                                    webView.getActivity().runOnUiThread { WebDialogUtil.createConfirmWebDialog(
                                            webView.getActivity(), params.getDialogSettings()?.getTitle() ?: "", params.getDialogSettings()?.getText() ?: TextStrings.LocationTrackingService.getDefaultDialogText(),
                                            params.getDialogSettings()?.getBtnOk() ?: TextStrings.LocationTrackingService.getDefaultDialogOkBtn(), params.getDialogSettings()?.getBtnCancel() ?: TextStrings.LocationTrackingService.getDefaultDialogCancelBtn(),
                                            object : OnConfirmDialogResultCallback {
                                                override fun onConfirmDialogResult(result: Boolean) {
                                                    if (result) {
                                                        startLocationTracking(params, callback)
                                                    } else {
                                                        callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "tracking rejected by user"))
                                                    }
                                                }
                                            },
                                            null
                                    )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                // A missing service counts as a failed stop, the same as stopService returning
                // false.
                val success = (webView.getActivity() as LocationTrackingService.LocationTracker).locationTrackingService?.stopService() ?: false
                if (success) {
                    callback.invoke(ProvideLocationTrackingCall.ActionValue(params, true))
                } else {
                    callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "An error occurred when trying to stop the location tracking service"))
                }
            }
        }
    }
    
    /**
     * The callback goes to the service in startService and also receives the start result from
     * here. A missing service counts as a failed start.
     */
    private fun startLocationTracking(params: ProvideLocationTrackingCall.TrackingParams, callback: (Any) -> Unit) {
        
        val success = (webView.getActivity() as LocationTrackingService.LocationTracker).locationTrackingService?.startService(params, callback)
                ?: false
        
        if (success) {
            callback.invoke(ProvideLocationTrackingCall.ActionValue(params, true))
        } else {
            callback.invoke(ProvideLocationTrackingCall.ActionValue(params, false, "An error occurred when trying to start the location tracking service"))
        }
    }
    
    /**
     * Maps call id 14 to the geo location handler and 287 to the tracking handler. The tracking
     * handler's error log uses the same id, 287.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(14 to this::handleGeoLocationCall, 287 to this::provideLocationTracking)
    }
}
