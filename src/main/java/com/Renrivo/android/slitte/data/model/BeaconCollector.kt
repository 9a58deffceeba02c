/*
 * Collects beacon sightings into a single list of BeaconLocationRequest.Beacon entries, keyed by
 * beacon id. Found and lost events go through addBeacon, which creates or updates an entry, rounds
 * its distance and prunes stale entries. Three monitors guard three pieces of shared state:
 * syncBeaconList for the list, syncCountdown for the pending collect countdown and syncLostHandler
 * for the per-beacon delayed-lost handlers. Delayed work runs on main-looper Handlers. A lost
 * handler can be cancelled by a later found or lost call that passes clearHandler. The countdown
 * hands a filtered array of entries to its callback.
 */
package com.Renrivo.android.slitte.data.model

import android.os.Handler
import android.os.Looper

import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.LocalPushManager
import com.renrivo.android.utilities.ble.models.AirdentifyBase.Type
import com.renrivo.javaLogger.Log

import kotlin.math.roundToLong

/**
 * validTime is the age limit that hasValidBeacons, getRemainingWaitTime and deepCopyValidBeacons
 * pass to StaticMethods.isTimeout; collectTime is the longer limit that removeOldBeacons uses to
 * delete entries.
 */
class BeaconCollector(private val validTime: Long) {

    companion object {
        private val TAG = "BeaconCollector"

      /**
       * Sentinel distance stored for lost beacons; because it is not above zero, addBeacon leaves
       * it unrounded.
       */
      const val      NO_DISTANCE = -1.0
    }

    /**
     * Non-null only while a countdown is pending, which allows one countdown at a time; read and
     * written under syncCountdown.
     */
    private var countdownHandler: Handler? = null
    /**
     * Guarded by syncBeaconList; holds at most one entry per id, because addBeacon looks up the id
     * with hasBeacon before adding.
     */
    private val beacons = ArrayList<BeaconLocationRequest.Beacon>()
    private val syncBeaconList = Any()
    // beacons not updated within this time (2 hours) are removed
    private val collectTime: Long = 7200000
    private val syncCountdown = Any()
    private val syncLostHandler = Any()
    /**
     * Pending delayed-lost handlers, guarded by syncLostHandler; onLostBeaconDelayed keeps at most
     * one per id by removing the old one first.
     */
    private val lostHandlers: MutableList<LostHandler> = ArrayList()
    interface CollectFinishedCallback {
        fun onCollectFinished(beacons: Array<BeaconLocationRequest.Beacon>)
    }

    interface OnLostFinishedCallback {
        fun onLostSet(beacon: BeaconLocationRequest.Beacon?)
    }

    /**
     * If a countdown is already pending, the call returns at once and its callback is never
     * invoked. Otherwise, after waitTimeMs on the main thread, the callback receives the beacons
     * selected by deepCopyValidBeacons(minTimeLastUpdated).
     */
    fun startCallbackCountdown(
        waitTimeMs: Int,
        minTimeLastUpdated: Long,
        collectFinishedCallback: CollectFinishedCallback
    ) {
        synchronized(syncCountdown) {
            try {
                if (countdownHandler != null) return
                countdownHandler = Handler(Looper.getMainLooper())
                countdownHandler!!.postDelayed(Runnable {
                    try {
                        val beacons: Array<BeaconLocationRequest.Beacon> =
                            deepCopyValidBeacons(minTimeLastUpdated)
                        // Clearing the handler before invoking the callback lets the callback
                        // start the next countdown itself.
                        synchronized(syncCountdown) { countdownHandler = null }
                        collectFinishedCallback.onCollectFinished(beacons)
                    } catch (e: Exception) {
                        Log.w(
                            TAG,
                            "failed handle countdown finish"
                        )
                        synchronized(syncCountdown) { countdownHandler = null }
                    }
                }, waitTimeMs.toLong())
            } catch (e: Exception) {
                Log.w(
                    TAG,
                    "failed to start countdown"
                )
                synchronized(syncCountdown) { countdownHandler = null }
            }
        }
    }

    /**
     * The lost handler is removed before the type is checked, so a pending delayed EXIT is
     * cancelled even for non-Beacon types, which addBeacon then rejects with null.
     */
    fun onFoundBeacon(
        id: String,
        eventType: BeaconLocationRequest.Beacon.EventType,
        type: Type,
        distance: Double,
        clearHandler: Boolean
    ): BeaconLocationRequest.Beacon? {
        Log.v(
            TAG, "onFoundBeacon()" +
                    ", id: " + id +
                    ", eventType: " + eventType.name +
                    ", type: " + type.name +
                    ", clearHandler: " + clearHandler
        )
        if( clearHandler ) {
            removeOnLostHandler(id)
        }
        return addBeacon(id, type, eventType, distance)
    }

    /**
     * Marks the beacon as EXIT at once with NO_DISTANCE. Unlike onFoundBeacon, other types return
     * before any pending lost handler is cancelled.
     */
    fun onLostBeacon(id: String, type: Type, clearHandler: Boolean): BeaconLocationRequest.Beacon? {
        // only beacons of type Beacon are collected
        if (type != Type.Beacon) {
            return null
        }
        Log.v(
            TAG, "onLostBeacon()" +
                    ", id: " + id +
                    ", type: " + type.name +
                    ", clearHandler: " + clearHandler
        )
        if(clearHandler) {
            removeOnLostHandler(id)
        }
        return addBeacon(
            id,
            type,
            BeaconLocationRequest.Beacon.EventType.EXIT,
            NO_DISTANCE
        )
    }

    /**
     * Schedules an EXIT for the id after onLostDelayMs and replaces any earlier pending handler
     * for the same id. A later onFoundBeacon or onLostBeacon with clearHandler cancels it.
     */
    fun onLostBeaconDelayed(
        id: String,
        type: Type,
        onLostDelayMs: Int,
        callback: OnLostFinishedCallback
    ) {
        try {
            Log.v(
                TAG, "onLostBeaconDelayed() starting..."
                        + ", id: " + id
                        + ", type: " + type.name
                        + ", onLostDelayMs: " + onLostDelayMs
            )
            synchronized(syncLostHandler) {
                // delete old lost handlers
                removeOnLostHandler(id)
                val finalThis = this
                val handler = LostHandler(id)
                lostHandlers.add(handler)
                // The handler stays in lostHandlers after it fires, until a later
                // removeOnLostHandler call for the same id removes it. The callback runs only when
                // addBeacon returned an entry.
                handler.postDelayed({
                    try {
                        val beacon = finalThis.addBeacon(
                            id,
                            type,
                            BeaconLocationRequest.Beacon.EventType.EXIT,
                            NO_DISTANCE
                        )
                        if (beacon != null) {
                            callback.onLostSet(beacon)
                        }
                    } catch (e: java.lang.Exception) {
                        Log.w(
                            TAG,
                            e,
                            "onLostBeaconDelayed() error"
                        )
                    }
                }, onLostDelayMs.toLong())
            }
        } catch (e: java.lang.Exception) {
            Log.w(
                TAG,
                e,
                "onLostBeacon() error"
            )
        }
    }

    /**
     * Returns a new list holding every entry whose stored eventType value is not EXIT's value,
     * regardless of age. The entries themselves are the live objects.
     */
    fun getFoundBeacons(): List<BeaconLocationRequest.Beacon> {
        val foundBeacons: MutableList<BeaconLocationRequest.Beacon> = ArrayList()
        synchronized(syncBeaconList) {
            for (i in beacons) {
                if (i.eventType != BeaconLocationRequest.Beacon.EventType.EXIT.value) {
                    foundBeacons.add(i)
                }
            }
        }
        return foundBeacons
    }

    /**
     * Cancels and removes only the first handler whose id matches; an empty id never matches. The
     * break also keeps the loop from indexing past the shortened list.
     */
    private fun removeOnLostHandler(beaconId: String) {
        synchronized(syncLostHandler) {
            val count = lostHandlers.size
            for (i in 0 until count) {
                if (!lostHandlers[i].beaconId.isEmpty() && beaconId.isNotEmpty() && lostHandlers[i].beaconId == beaconId) {
                    lostHandlers[i].removeCallbacksAndMessages(null)
                    lostHandlers.removeAt(i)
                    break
                }
            }
        }
    }

    /**
     * Rounds positive distances to two decimals, e.g. 3.14159 → 314.159 → 314 → 3.14. Zero and
     * NO_DISTANCE pass through unchanged. Any exception is logged and yields null.
     */
    private fun addBeacon(
        id: String,
        type: Type,
        eventType: BeaconLocationRequest.Beacon.EventType,
        distance: Double
    ): BeaconLocationRequest.Beacon? {
        var distance = distance
        try {
            // only beacons of type Beacon are collected
            if (type != Type.Beacon) {
                return null
            }
            if(distance > 0) {
                distance = (distance * 100).roundToLong() / 100.0
            }
            // Reported to LocalPushManager for every EXIT, before the list is touched and whether
            // or not the id is known.
            if( eventType == BeaconLocationRequest.Beacon.EventType.EXIT ) {
                LocalPushManager.getInstance().updateBeaconFound(id, false)
            }
            val updatedTimestamp = System.currentTimeMillis()
            synchronized(syncBeaconList) {
                val found = hasBeacon(id)
                // Used only when a new entry is created; an update keeps the entry's existing
                // enter timestamp.
                val enterTimestamp = if ( eventType == BeaconLocationRequest.Beacon.EventType.ENTER)  System.currentTimeMillis() else -1L

                return if (found == null) {
                    val beacon = BeaconLocationRequest.Beacon(
                        id,
                        eventType,
                        distance,
                        updatedTimestamp,
                        enterTimestamp
                    )
                    beacons.add(beacon)
                    beacon
                } else {
                    found.eventType = eventType.value
                    found.distance = distance
                    found.updatedTimestamp = updatedTimestamp
                    Log.v(
                        TAG,
                        "updated beacon "
                                + found.beaconId
                                + ", eventType: " + eventType
                                + ", new beacon-size: " + beacons.size
                    )
                    found
                }.also {
                    // Runs after every add or update, so the list never keeps an entry past
                    // collectTime beyond the next call.
                    removeOldBeacons()
                }
            }
        } catch (e: java.lang.Exception) {
            Log.w(TAG, e, "add beacon failed")
            return null
        }
    }

    /**
     * Removes entries that StaticMethods.isTimeout reports as timed out against collectTime.
     * Decrementing i after removeAt keeps the loop from skipping the entry that shifted into slot
     * i.
     */
    fun removeOldBeacons() {
        synchronized(syncBeaconList) {
            var i = 0
            while (i < beacons!!.size) {
                if (StaticMethods.isTimeout(beacons!![i].updatedTimestamp, collectTime)) {
                    beacons!!.removeAt(i)
                    i--
                    Log.v(
                        Companion.TAG,
                        "remove beacon " + i + ", new beacon-size: " + beacons!!.size
                    )
                }
                i++
            }
        }
    }

    /**
     * Linear search for the first entry with the given id. A null id returns null without
     * scanning.
     */
    fun hasBeacon(id: String?): BeaconLocationRequest.Beacon? {
        synchronized(syncBeaconList) {
            if (id != null) {
                for (beacon in beacons!!) {
                    if (beacon.beaconId != null && beacon.beaconId == id) {
                        return beacon
                    }
                }
            }
        }
        return null
    }

    /**
     * Returns the internal list itself rather than a copy, so the lock only covers fetching the
     * reference and callers see later changes.
     */
    fun getBeacons(): List<BeaconLocationRequest.Beacon> {
        synchronized(syncBeaconList) { return beacons!! }
    }

    /**
     * True when any entry, EXIT entries included, is not timed out against validTime.
     */
    fun hasValidBeacons(): Boolean {
        synchronized(syncBeaconList) {
            for (i in beacons!!.indices) {
                if (!StaticMethods.isTimeout(beacons!![i].updatedTimestamp, validTime)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Looks only at the first entry that is neither EXIT nor timed out. With maxWaitTime 5000 and
     * that entry updated 2000 ms ago, the result is 3000. Results below zero become 0. When no
     * such entry exists, or its elapsed time is zero, maxWaitTime is returned.
     */
    fun getRemainingWaitTime(maxWaitTime: Long): Long {
        synchronized(syncBeaconList) {
            removeOldBeacons()

            for (i in 0 until beacons!!.size) {
                // ignore out dated beacon
                if (beacons!![i].eventType == BeaconLocationRequest.Beacon.EventType.EXIT.value ||
                    StaticMethods.isTimeout(beacons!![i].updatedTimestamp, validTime)
                ) {
                    continue
                }
                var remainingWaitTime =
                    maxWaitTime - (System.currentTimeMillis() - beacons!![i].updatedTimestamp)

                if (remainingWaitTime < 0) {
                    remainingWaitTime = 0
                }

                if (remainingWaitTime < maxWaitTime) {
                    return remainingWaitTime
                }
                break
            }
            return maxWaitTime
        }
    }

    /**
     * Prunes and checks the collector held by BeaconLocationManager, then copies from this
     * instance. Returns null rather than an empty array when that check finds nothing valid.
     */
    fun getValidBeacons(minTimeLastUpdated: Long = -1): Array<BeaconLocationRequest.Beacon>? {
        BeaconLocationManager.beaconCollector.removeOldBeacons()
        if (!BeaconLocationManager.beaconCollector
                .hasValidBeacons()
        ) return null
        return deepCopyValidBeacons(minTimeLastUpdated)
    }

    /**
     * Returns the entries of beacons whose id does not appear in lastBeacons. A null lastBeacons
     * returns beacons unchanged, and a null beacons gives an empty array.
     */
    fun getNewBeacons(
        lastBeacons: Array<BeaconLocationRequest.Beacon>?,
        beacons: Array<BeaconLocationRequest.Beacon>?
    ): Array<BeaconLocationRequest.Beacon>? {
        if (lastBeacons == null) return beacons
        val returnBeacons: MutableList<BeaconLocationRequest.Beacon> =
            ArrayList<BeaconLocationRequest.Beacon>()
        if (beacons != null) {
            for (i in beacons) {
                var newBeacon = false
                for (a in lastBeacons) {
                    if (a.beaconId == i.beaconId) {
                        newBeacon = true
                    }
                }
                if (!newBeacon) {
                    returnBeacons.add(i)
                }
            }
        }
        return returnBeacons.toTypedArray()
    }

    /**
     * A positive minTimeLastUpdated selects entries updated at or after that absolute time,
     * ignoring validTime. Otherwise, entries not timed out against validTime are selected. The
     * array is new, but its elements are the same objects held in the list.
     */
    @JvmOverloads
    fun deepCopyValidBeacons(minTimeLastUpdated: Long = -1): Array<BeaconLocationRequest.Beacon> {
        synchronized(syncBeaconList) {
            val validBeacons: ArrayList<BeaconLocationRequest.Beacon> = ArrayList()
            for (i in beacons!!.indices) {
                val lastTimestamp: Long = beacons!![i].updatedTimestamp
                if (minTimeLastUpdated > 0) {
                    if (lastTimestamp >= minTimeLastUpdated) {
                        validBeacons.add(beacons!![i])
                    }
                } else if (!StaticMethods.isTimeout(beacons!![i].updatedTimestamp, validTime)) {
                    validBeacons.add(beacons!![i])
                }
            }

            return validBeacons.toTypedArray<BeaconLocationRequest.Beacon>()
        }
    }

    fun reset() {
        synchronized(syncBeaconList) { beacons!!.clear() }
    }

    /**
     * Joins the ids, each followed by a space, e.g. "a b "; null gives "".
     */
    fun printBeaconIds(beacons: Array<BeaconLocationRequest.Beacon>?): String {
        var ids = ""
        if (beacons != null) {
            for (i in beacons) {
                ids += i.beaconId + " "
            }
        }
        return ids
    }

    /**
     * Each element is force-unwrapped, so a null element throws.
     */
    fun printBeaconIds(beacons: Array<out BeaconLocationResponse?>?): String {
        var ids = ""
        if (beacons != null) {
            for (i in beacons) {
                ids += i!!.beaconId + " "
            }
        }
        return ids
    }

    /**
     * Union keyed by id: all of beacons first, then each entry of lastBeacons whose id is not in
     * beacons. On a duplicate id, the entry from beacons wins.
     */
    fun addNewBeacons(
        lastBeacons: Array<BeaconLocationRequest.Beacon>?,
        beacons: Array<BeaconLocationRequest.Beacon>?
    ): Array<BeaconLocationRequest.Beacon> {
        val allBeacons: MutableList<BeaconLocationRequest.Beacon> = ArrayList()
        if (beacons != null) {
            for (i in beacons) {
                allBeacons.add(i)
            }
        }
        if (lastBeacons != null) {
            for (a in lastBeacons) {
                var add = true
                if (beacons != null) {
                    for (b in beacons) {
                        if (a.beaconId == b.beaconId) {
                            add = false
                        }
                    }
                }
                if (add) {
                    allBeacons.add(a)
                }
            }
        }
        return allBeacons.toTypedArray()
    }

    /**
     * A main-looper Handler tagged with its beacon id, so removeOnLostHandler can find it and
     * cancel its pending callback.
     */
    class LostHandler(val beaconId: String) : Handler(Looper.getMainLooper())
}
