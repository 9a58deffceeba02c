package com.Renrivo.android.slitte.web.call.bike

import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult.BikeException
import com.Renrivo.android.slitte.data.model.BikeActionBundle
import com.Renrivo.android.slitte.data.model.BikeBookingCacheEntry
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType

/**
 * Wraps the caller's callback of one bike auth: a good answer is cached for the bike and user,
 * a failed one falls back to the cached answer unless the backend said unauthorized.
 */
class ExecuteAuthCallback(
    private val bikeAction: BikeActionBundle,
    private val callback: BikeControlAuthResponse.Callback,
    private val factory: BikeOnlineAuthFactory,
) : BikeControlAuthResponse.Callback {

    override fun onResponseReceived(authResponse: BikeControlAuthResponse?) {
        try {
            if (authResponse != null && bikeAction.useCacheEntryIsAllowed()) {
                BikeCachingFactory.getInstance().addOrUpdateEntry(BikeBookingCacheEntry(bikeAction, authResponse))
            }
            callback.onResponseReceived(authResponse)
        } catch (e: Exception) {
            Log.w(factory.TAG, e, "onResponseReceived exception")
        }
    }

    override fun onError(e: BikeException?) {
        try {
            if (e == null || e.type != ProgressErrorType.UNAUTHORIZED.numVal) {
                if (factory.useCachedEntryIfPossible(bikeAction, callback)) {
                    return
                }
            }
            callback.onError(e)
        } catch (ex: Exception) {
            Log.w(factory.TAG, ex, "onError exception")
        }
    }
}
