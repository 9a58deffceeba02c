/*
 * Keeps a process-wide cache of BLE lock cached entries in memory and mirrors it as one Gson JSON
 * list in SharedPreferences. The list is read from preferences lazily, on the first lookup, and
 * after that only the in-memory list is consulted. Each add/update and reference-time update
 * rewrites the whole list to preferences, while expiry cleanup writes only when something was
 * removed. An entry matches a request when it refers to the same lock and the same user. All list
 * access is serialized on syncCachedEntries, and the singleton is created under syncInstance.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import android.content.Context

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.manager.TimeManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import java.lang.reflect.Type

/**
 * The constructor is private, so callers share the one instance from getInstance().
 */
class ChaynsBleLockCachingFactory private constructor() {
    private val sp_savedBleLockEntries = "bleLocks_sp"
    private val key_savedBleLockEntries = "bleLocks_key"
    /**
     * Lock object guarding cachedEntries and the lazy-load flag.
     */
    private val syncCachedEntries = Object()
    private var cachedEntries: ArrayList<BleLockCachedEntry> = ArrayList()

    private val gson = Gson()
    /**
     * Set in the finally block of loadEntriesFromSp, so a missing, empty or unparsable stored
     * value is read only once per process.
     */
    private var entriesLoadedFromSharedPreferences: Boolean = false

    companion object {
        private const val TAG = "ChaynsBleLockCachingFactory"

        private var instance: ChaynsBleLockCachingFactory? = null
        private val syncInstance = Object()

        /** caching time in minutes*/
        private const val defaultCachingTimeMinutes = 60

        fun getCurrentUtcTimeS(): Long {
            return TimeManager.getInstance().getUTCTime()
        }

        fun getDefaultExpireTimestamp(): Long {
            // The result is in the same seconds unit as getCurrentUtcTimeS; for example, a current
            // time of 1000 gives 1000 + 60 * 60 = 4600.
            return getCurrentUtcTimeS() + (defaultCachingTimeMinutes * 60)
        }

        fun getInstance(): ChaynsBleLockCachingFactory {
            // Synchronized so that concurrent first calls still construct only one instance.
            synchronized(syncInstance) {
                if (instance == null) {
                    instance = ChaynsBleLockCachingFactory()
                }

                return instance!!
            }
        }
    }

    fun addOrUpdateEntry(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                // getExistingEntry loads persisted entries first, so the save below does not
                // overwrite stored entries that were never read.
                val existingEntry = getExistingEntry(entry.lockAction)
                if (existingEntry != null) {
                    // Updated in place, keeping the entry's position and identity in the list.
                    existingEntry.updateProps(entry)
                } else {
                    cachedEntries.add(entry)
                }

                saveEntriesToSp(cachedEntries)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to addOrUpdateEntry")
        }
    }

    fun updateReferenceTime(entry: BleLockCachedEntry) {
        try {
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(entry.lockAction)
                if (existingEntry != null) {
                    existingEntry.updateReferenceTime()
                }

                // Runs even when no matching entry exists, rewriting the unchanged list.
                saveEntriesToSp(cachedEntries)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to updateReferenceTime")
        }
    }

    fun removeExpiredEntries(): Boolean {
        try {
            synchronized(syncCachedEntries) {
                loadCachedEntriesFromSpIfNecessary()

                var entriesChanged = false
                // Walks backwards so removeAt does not shift indices that are still to be visited.
                for (i in cachedEntries.lastIndex downTo 0) {
                    if (cachedEntries[i].isExpired()) {
                        cachedEntries.removeAt(i)
                        entriesChanged = true
                    }
                }

                if (entriesChanged) {
                    saveEntriesToSp(cachedEntries)
                }

                return entriesChanged
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeExpiredEntries")
        }

        return false
    }

    fun getValidCachedEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        try {
            // Returns null without touching the cache when caching is disallowed for this action
            // or no user id is present.
            if (lockAction.useCacheEntryIsAllowed() == false ||
                lockAction.tobitUserId == null
            ) {
                return null
            }

            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(lockAction)
                // An entry that is present but expired is left in the list here; only
                // removeExpiredEntries deletes it.
                if (existingEntry == null ||
                    existingEntry.isExpired() == true
                ) {
                    return null
                }

                return existingEntry
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
        }

        return null
    }

    private fun getExistingEntry(lockAction: BleLockActionBundle): BleLockCachedEntry? {
        synchronized(syncCachedEntries) {
            loadCachedEntriesFromSpIfNecessary()

            for (e in cachedEntries) {
                // Both the lock (id or name) and the user must match; the first such entry in list
                // order is returned.
                if (e.lockAction.refersToSameLock(lockAction.lockId, lockAction.lockName) &&
                    e.lockAction.refersToSameUser(lockAction.tobitUserId)
                ) {
                    return e
                }
            }
        }

        return null
    }

    private fun loadCachedEntriesFromSpIfNecessary() {
        try {
            if (entriesLoadedFromSharedPreferences == false) {
                val entriesFromSp = loadEntriesFromSp()
                // A null or empty result keeps the current in-memory list instead of replacing it.
                if (entriesFromSp != null && entriesFromSp.isNotEmpty()) {
                    cachedEntries = entriesFromSp
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadCachedEntriesFromSpIfNecessary")
        }
    }

    /**
     * Returns null when the key is absent, the stored string is empty, or reading or parsing
     * throws.
     */
    private fun loadEntriesFromSp(): ArrayList<BleLockCachedEntry>? {
        try {
            val cachedEntryItemsString = SlitteApp.appContext!!
                .getSharedPreferences(sp_savedBleLockEntries, Context.MODE_PRIVATE)
                .getString(key_savedBleLockEntries, null)

            if (cachedEntryItemsString == null) {
                return null
            }

            // TypeToken keeps the generic element type, which Gson needs to build
            // BleLockCachedEntry objects rather than maps.
            val itemType: Type = object : TypeToken<ArrayList<BleLockCachedEntry>>() {}.type
            if (cachedEntryItemsString.isNotEmpty()) {
                val entriesResult =
                    gson.fromJson<ArrayList<BleLockCachedEntry>>(
                        cachedEntryItemsString,
                        itemType
                    )

                return entriesResult
            } else {
                return null
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadEntriesFromSp")
        } finally {
            // Marks the load as done even after an exception.
            entriesLoadedFromSharedPreferences = true
        }

        return null
    }

    private fun saveEntriesToSp(entries: ArrayList<BleLockCachedEntry>): Boolean {
        try {
            // commit() writes synchronously and returns whether the write succeeded; any exception
            // is logged and yields false.
            return SlitteApp.appContext!!
                .getSharedPreferences(sp_savedBleLockEntries, Context.MODE_PRIVATE).edit()
                .putString(
                    key_savedBleLockEntries,
                    gson.toJson(entries)
                )
                .commit()
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
        }

        return false
    }
}
