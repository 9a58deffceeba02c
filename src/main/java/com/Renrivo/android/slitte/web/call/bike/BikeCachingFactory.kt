/*
 * Keeps one shared list of bike booking cache entries in memory and mirrors it as JSON in a
 * private SharedPreferences file. The list is read from preferences lazily on the first lookup,
 * and each change writes the whole list back with a synchronous commit. Every access to the list
 * is guarded by one lock object, and getInstance hands out a single lazily created instance.
 * Entries are matched by hasSameReference on their bike action and filtered by isExpired, and
 * every public method logs and swallows its own exceptions.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.content.Context
import android.content.SharedPreferences
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BikeActionBundle
import com.Renrivo.android.slitte.data.model.BikeBookingCacheEntry
import com.Renrivo.android.slitte.manager.TimeManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log

class BikeCachingFactory
private constructor() {
    private val gson: Gson = Gson()
    // Set in the finally block of loadEntriesFromSp, so preferences are read at most once per
    // instance, even when parsing fails.
    private var entriesLoadedFromSharedPreferences = false
    private val sp_savedBikeBookingEntries = "bikeBookingCache_sp"
    private val key_savedBikeBookingEntries = "bikeBookingCache_key"
    // Guards cachedEntries; Kotlin's synchronized is reentrant, so public methods can call
    // getExistingEntry while already holding it.
    private val syncCachedEntries = Any()
    // Replaced by the loaded list on first access only when that list is non-empty; otherwise the
    // initial empty list is kept.
    private var cachedEntries = ArrayList<BikeBookingCacheEntry>()

    // A matching entry is updated in place rather than added a second time; otherwise the new
    // entry is appended, and either way the full list is persisted.
    fun addOrUpdateEntry(entry: BikeBookingCacheEntry) {
        try {
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(entry.bikeAction)
                if (existingEntry != null) {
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

    // With no matching entry nothing changes, yet the list is still written to preferences.
    fun updateReferenceTime(entry: BikeBookingCacheEntry) {
        try {
            synchronized(syncCachedEntries) {
                val existingEntry = getExistingEntry(entry.bikeAction)
                existingEntry?.updateReferenceTime()
                saveEntriesToSp(cachedEntries)
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to updateReferenceTime")
        }
    }

    fun removeExpiredEntries(): Boolean {
        return try {
            var changeDone = false
            synchronized(syncCachedEntries) {
                loadCachedEntriesFromSpIfNecessary()
                // Walking from the end keeps indices valid after removeAt: with three entries,
                // removing index 2 and then index 0 never skips index 1.
                for (entryIndex in cachedEntries.lastIndex downTo 0) {
                    if (cachedEntries[entryIndex].isExpired()) {
                        cachedEntries.removeAt(entryIndex)
                        changeDone = true
                    }
                }
                if (changeDone) {
                    saveEntriesToSp(cachedEntries)
                }
            }
            changeDone
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeExpiredEntries")
            false
        }
    }

    fun getValidCachedEntry(bikeAction: BikeActionBundle): BikeBookingCacheEntry? {
        return try {
            // Returns null without loading the cache when the bundle disallows cache use or has no
            // tobitUserId; an expired match is returned as null but stays in the list until
            // removeExpiredEntries or removeEntry drops it.
            if (bikeAction.useCacheEntryIsAllowed() && bikeAction.tobitUserId != null) {
                synchronized(syncCachedEntries) {
                    val existingEntry = getExistingEntry(bikeAction)
                    existingEntry?.let {
                        if (it.isExpired()) {
                            null
                        } else {
                            it
                        }
                    }
                }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
            null
        }
    }

    fun removeEntry(bikeAction: BikeActionBundle) {
        try {
            if (bikeAction.useCacheEntryIsAllowed() && bikeAction.tobitUserId != null) {
                synchronized(syncCachedEntries) {
                    val existingEntry = getExistingEntry(bikeAction)
                    if (existingEntry != null) {
                        var changeDone = false
                        // Removes every entry with the same reference as the found one, not just
                        // the first, so duplicate entries go too.
                        for (entryIndex: Int in cachedEntries.lastIndex downTo 0) {
                            val cachedEntry = cachedEntries[entryIndex]

                            if (cachedEntry.bikeAction.hasSameReference(existingEntry.bikeAction)
                            ) {
                                cachedEntries.removeAt(entryIndex)
                                changeDone = true
                            }
                        }
                        if (changeDone) {
                            saveEntriesToSp(cachedEntries)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeEntry")
        }
    }

    // Loads from preferences on the first call, so every public lookup sees the persisted entries.
    private fun getExistingEntry(bikeAction: BikeActionBundle): BikeBookingCacheEntry? {
        synchronized(syncCachedEntries) {
            loadCachedEntriesFromSpIfNecessary()

            return cachedEntries.firstOrNull { it.bikeAction.hasSameReference(bikeAction) }
        }
    }

    private fun loadCachedEntriesFromSpIfNecessary() {
        try {
            if (!entriesLoadedFromSharedPreferences) {
                val loadedEntries = loadEntriesFromSp()

                // A null or empty result keeps the current in-memory list, including anything
                // added before the first load.
                if (!loadedEntries.isNullOrEmpty()) {
                    this@BikeCachingFactory.cachedEntries = loadedEntries
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadCachedEntriesFromSpIfNecessary")
        }
    }

    private fun loadEntriesFromSp(): java.util.ArrayList<BikeBookingCacheEntry>? {
        try {
            val sp = SlitteApp.appContext!!
                .getSharedPreferences(sp_savedBikeBookingEntries, Context.MODE_PRIVATE)
            // A missing key yields null, and an empty string also yields null below; the TypeToken
            // carries the generic list type that Gson needs to build BikeBookingCacheEntry
            // elements.
            val dbEntries = sp.getString(key_savedBikeBookingEntries, null) ?: return null

            return object : TypeToken<ArrayList<BikeBookingCacheEntry>>() {}.type.let { type ->
                if (dbEntries.isEmpty()) {
                    null
                } else {
                    gson.fromJson<ArrayList<BikeBookingCacheEntry>>(dbEntries, type)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to loadEntriesFromSp")
            return null
        } finally {
            entriesLoadedFromSharedPreferences = true
        }
    }

    // commit writes synchronously and returns whether the write succeeded, but every caller
    // ignores that result.
    private fun saveEntriesToSp(entries: ArrayList<BikeBookingCacheEntry>): Boolean {
        return try {
            val editor: SharedPreferences.Editor = SlitteApp
                .appContext!!
                .getSharedPreferences(sp_savedBikeBookingEntries, Context.MODE_PRIVATE).edit()

            editor.putString(key_savedBikeBookingEntries, gson.toJson(entries))
            editor.commit()
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to getValidCachedEntry")
            false
        }
    }

    companion object {
        /**
         * Cache lifetime in minutes; callers of getDefaultExpireTimestamp get it converted to
         * seconds.
         */
        private const val defaultCachingTimeMinutes = 60

        fun getCurrentUtcTimeS(): Long {
            return TimeManager.getInstance().utcTime
        }

        fun getDefaultExpireTimestamp(): Long {
            // Adds 60 × 60 = 3600 seconds to the current UTC time, so a current time of 1000
            // yields 4600.
            return getCurrentUtcTimeS() + (60 * defaultCachingTimeMinutes)
        }

        private val syncInstance = Any()
        private var instance: BikeCachingFactory? = null

        /**
         * Creates the instance on the first call under syncInstance, so concurrent first calls
         * still share one cache.
         */
        fun getInstance(): BikeCachingFactory {
            synchronized(syncInstance) {
                if (instance == null) {
                    instance = BikeCachingFactory()
                }

                return instance!!
            }
        }

        private const val TAG = "BikeCachingFactory"
    }
}
