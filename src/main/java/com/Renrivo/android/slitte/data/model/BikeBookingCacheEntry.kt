/*
 * Pairs a bike action with its authorization response and decides when that pairing stops being
 * valid. expireTime comes from the booking end or a factory default, and updatedTime records the
 * last refresh. isExpired fails the entry once the clock passes expireTime, or when the clock
 * reads earlier than updatedTime. updateProps takes over another entry's data and expiry and
 * restamps the reference time.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.web.call.bike.BikeCachingFactory
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class BikeBookingCacheEntry(
    var bikeAction: BikeActionBundle,
    var authResponse: BikeControlAuthResponse
) {
    /**
     * Compared against getCurrentUtcTimeS, so a bookingEndTimestamp must be in that same unit.
     */
    private var expireTime: Long =
        authResponse.bookingEndTimestamp ?: BikeCachingFactory.getDefaultExpireTimestamp()

    private var updatedTime: Long = BikeCachingFactory.getCurrentUtcTimeS()

    fun updateProps(updatedEntry: BikeBookingCacheEntry) {
        bikeAction = updatedEntry.bikeAction
        authResponse = updatedEntry.authResponse
        expireTime = updatedEntry.expireTime
        updateReferenceTime()
    }

    fun updateReferenceTime() {
        updatedTime = BikeCachingFactory.getCurrentUtcTimeS()
    }

    fun isExpired(): Boolean {
        val curTime = BikeCachingFactory.getCurrentUtcTimeS()
        // Strictly greater, so with expireTime 1000 the entry is still valid at 1000 and expired
        // at 1001.
        val isExpired = curTime > expireTime
        // if the current time is before updatedTime, the device clock was changed,
        // so this entry is treated as invalid
        val timeIsBehindUpdatedTime = curTime < updatedTime
        if (timeIsBehindUpdatedTime) {
            val data = LogData()
            data.add("expired", isExpired)
            // Gson serializes the whole entry, including the nested action and response.
            data.add("cachedEntry", Gson().toJson(this))
            data.add("curUtcTime", curTime)
            Log.w(TAG, "BikeBookingCacheEntry, timeIsBehindUpdatedTime", data)
        }

        return isExpired || timeIsBehindUpdatedTime
    }

    companion object {
        private const val TAG = "BikeBookingCacheEntry"
    }
}
