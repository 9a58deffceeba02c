/*
 * Keeps a per-lock cache of the next free fingerprint index, with each entry stamped to expire
 * maxCacheTimeS seconds after it was last written. setNextFreeFingerprintIndex refreshes matching
 * entries or appends a new one, pruning expired entries on the way. getNextFreeFingerprintIndex
 * returns a stored index only while its entry is still valid, and -1 otherwise. Both methods hold
 * the same lock object while touching the list.
 */
package com.renrivo.labs.vianslock

import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vianslock.ViansLockState.ViansLockCachedFingerprintIndex

class ViansLockCache(private val maxCacheTimeS: Int) {
    companion object {
        private val TAG: String = ViansLockCache::class.java.simpleName
    }

    /**
     * Guards every read and write of cachedNextFreeFingerprintIndexes.
     */
    private val syncCachedNextFreeFingerprintIndex = Object()
    private val cachedNextFreeFingerprintIndexes = ArrayList<ViansLockCachedFingerprintIndex>()

    fun setNextFreeFingerprintIndex(lockId: String?, maxIndex: Int?) {
        // A zero or negative cache time turns caching off, so nothing is stored and the getter
        // keeps returning -1.
        if (maxCacheTimeS <= 0) {
            return
        }

        if (lockId.isNullOrEmpty() || maxIndex == null || maxIndex < 0) {
            return
        }

        LogUtil.v(
            TAG,
            "setNextFreeFingerprintIndex, lockId: $lockId, maxIndex: $maxIndex"
        )

        var added = false
        synchronized(syncCachedNextFreeFingerprintIndex) {
            for (it in cachedNextFreeFingerprintIndexes) {
                // Lock ids match ignoring case, so "AB" and "ab" share an entry. Every matching
                // entry is refreshed, not only the first.
                if (it.lockId.equals(lockId, ignoreCase = true)) {
                    it.nextFreeFingerprintIndex = maxIndex
                    it.validUntilTs = calculateMaxValidTime()
                    added = true
                }

                LogUtil.v(
                    TAG,
                    "update cachedNextFreeFingerprintIndexes, lockId: $lockId, " +
                            "nextFreeFingerprintIndex: ${it.nextFreeFingerprintIndex}, it.validUntilTs: ${it.validUntilTs}"
                )
            }

            // Runs after the refresh loop, so entries just renewed survive pruning. It takes the
            // same lock again, which JVM monitors allow because they are reentrant.
            removeInvalidFingerprintCachedEntries()

            if (!added) {
                val newValidUntilTs = calculateMaxValidTime()
                cachedNextFreeFingerprintIndexes.add(
                    ViansLockCachedFingerprintIndex(lockId, maxIndex, newValidUntilTs)
                )

                LogUtil.v(
                    TAG,
                    "ADD cachedNextFreeFingerprintIndexes, lockId: $lockId, nextFreeFingerprintIndex: $maxIndex, " +
                            "it.validUntilTs: $newValidUntilTs, new-size: ${cachedNextFreeFingerprintIndexes.size}"
                )
            }
        }
    }

    fun getNextFreeFingerprintIndex(lockId: String?): Int {
        if (lockId.isNullOrEmpty()) {
            return -1
        }

        synchronized(syncCachedNextFreeFingerprintIndex) {
            for (it in cachedNextFreeFingerprintIndexes) {
                if (it.lockId.equals(lockId, ignoreCase = true)) {
                    // An expired match is skipped but left in the list. Only the next set call
                    // removes it.
                    if (it.isValid()) {
                        LogUtil.v(
                            TAG,
                            "getNextFreeFingerprintIndex, lockId: $lockId, nextFreeFingerprintIndex: ${it.nextFreeFingerprintIndex}"
                        )
                        return it.nextFreeFingerprintIndex
                    }
                }
            }
        }

        return -1
    }

    private fun removeInvalidFingerprintCachedEntries() {
        try {
            synchronized(syncCachedNextFreeFingerprintIndex) {
                // Walking from the end lets removeAt drop items without shifting the indexes still
                // to be visited.
                for (i in cachedNextFreeFingerprintIndexes.lastIndex downTo 0) {
                    if (!cachedNextFreeFingerprintIndexes[i].isValid()) {
                        cachedNextFreeFingerprintIndexes.removeAt(i)
                        LogUtil.v(
                            TAG,
                            "removeInvalidFingerprintCachedEntries, i: $i, new-size: ${cachedNextFreeFingerprintIndexes.size}"
                        )
                    }
                }
            }
        } catch (e: Exception) {
            LogUtil.w(TAG, e, "removeInvalidFingerprintCachedEntries failed")
        }
    }

    private fun calculateMaxValidTime(): Long {
        // For example, maxCacheTimeS = 60 gives the current time plus 60000 ms.
        return System.currentTimeMillis() + maxCacheTimeS * 1000
    }
}
