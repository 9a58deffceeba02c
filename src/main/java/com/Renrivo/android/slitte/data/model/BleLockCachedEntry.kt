/*
 * Pairs a BLE lock action with its remote authorization response and decides when that pairing
 * stops being valid. Expiry comes from the booking end or ChaynsBleLockCachingFactory's default.
 * updatedTime lets isExpired reject an entry when the clock reads earlier than the last refresh.
 * updateProps replaces action, response and expiry from another entry and restamps the reference
 * time.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockCachingFactory
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class BleLockCachedEntry(
    var lockAction: BleLockActionBundle,
    var authResponse: RemoteLockAuthResponse
) {
    /**
     * Compared against getCurrentUtcTimeS, so the booking end must use that same unit.
     */
    private var expireTime: Long =
        authResponse.bookingEndTimestamp ?: ChaynsBleLockCachingFactory.getDefaultExpireTimestamp()

    private var updatedTime: Long = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()

    fun updateProps(updatedEntry: BleLockCachedEntry) {
        lockAction = updatedEntry.lockAction
        authResponse = updatedEntry.authResponse
        expireTime = updatedEntry.expireTime
        updateReferenceTime()
    }

    fun updateReferenceTime() {
        updatedTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()
    }

    fun isExpired(): Boolean {
        val curTime = ChaynsBleLockCachingFactory.getCurrentUtcTimeS()
        // Strictly greater, so with expireTime 500 the entry is still valid at 500 and expired at
        // 501.
        val isExpired = curTime > expireTime
        // if the current time is before updatedTime, the device clock was changed,
        // so this entry is treated as invalid
        val timeIsBehindUpdatedTime = curTime < updatedTime
        if (timeIsBehindUpdatedTime) {
            val data = LogData()
            data.add("expired", isExpired)
            // The lockAction's transient fields are omitted from this JSON by Gson's default
            // rules.
            data.add("cachedEntry", Gson().toJson(this))
            data.add("curUtcTime", curTime)
            Log.w(TAG, "BleLockCachedEntry, timeIsBehindUpdatedTime", data)
        }

        return isExpired || timeIsBehindUpdatedTime
    }

    companion object {
        private const val TAG = "BleLockCachedEntry"
    }
}
