/*
 * Keeps an in-memory list of beacon location responses so that a request can be answered without a
 * new lookup when every requested beacon and event type pair is already cached. Responses enter as
 * deep copies through addResponse. updateCachedResponses first drops entries with the same beacon
 * id and event type, then adds the new ones. Timed-out entries are not purged on a timer; they are
 * dropped when removeExistingBeaconsFromCache or checkAllBeaconsAreCached runs. Every read and
 * write of the list holds the syncResponseList monitor.
 */
package com.Renrivo.android.slitte.data.model

import com.renrivo.javaLogger.Log

class BeaconResponseCache {

    /**
     * Guarded by syncResponseList; it may hold several entries for the same beacon id when their
     * event types differ.
     */
    private val cachedBeacons = ArrayList<BeaconLocationResponse>()
    private val syncResponseList = Object()
    /**
     * Fixed at true, so checkAllBeaconsAreCached never takes its early null return.
     */
    private val cacheEnabled = true

    /**
     * Drops every cached entry whose beacon id and event type both equal those of one of the given
     * responses. Responses with a null beaconId are skipped. Any exception is logged and
     * swallowed, so a partial removal can remain.
     */
    fun removeExistingBeaconsFromCache(
        responses: Array<BeaconLocationResponse>
    ) {
        try {
            Log.v(TAG, "start removeExistingBeaconsFromCache")
            synchronized(syncResponseList) {
                // Purges timed-out entries first, so they cannot survive the update. The monitor
                // is reentrant, so this nested lock is allowed.
                removeOldResponses()
                for (curResponse in responses) {
                    val beaconId = curResponse.beaconId
                    if (beaconId != null) {
                        // don't use foreach because the list is changed
                        var counter = cachedBeacons.size - 1
                        // Walking from the end means removeAt only shifts elements that were
                        // already visited, so no index is skipped.
                        while (counter >= 0) {
                            val cachedBeacon = cachedBeacons[counter]
                            val existingBeaconId = cachedBeacon.beaconId

                            // only remove the cached beacon if its eventType is equal to the new eventType
                            if (existingBeaconId != null && beaconId == existingBeaconId) {
                                if (curResponse.eventType == cachedBeacon.eventType) {
                                    cachedBeacons.removeAt(counter)
                                    Log.v(TAG,
                                        "removed last cached beacon " + existingBeaconId + ", eventType: " +
                                                curResponse.eventType + ", cached-eventType: " + cachedBeacon.eventType +
                                                ", new cachedBeacons-size: " + cachedBeacons.size
                                    )
                                } else {
                                    Log.v(TAG,
                                        "DON'T remove last cached beacon " + existingBeaconId + ", eventType is different. eventType: " +
                                                curResponse.eventType + ", cached: " + cachedBeacon.eventType + ", new cachedBeacons-size: " + cachedBeacons.size
                                    )
                                }
                            }
                            counter--
                        }
                    }
                }
            }
            Log.v(TAG, "finish removeExistingBeaconsFromCache")
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to removeExistingBeaconsFromCache")
        }
    }

    /**
     * Replaces the cached entries of the same beacon and event type by the new responses.
     */
    fun updateCachedResponses(responses: Array<BeaconLocationResponse>) {
        // Removal and adding each take the lock separately, so together they are not one atomic
        // step.
        removeExistingBeaconsFromCache(responses)
        for (response in responses) {
            addResponse(response)
        }
    }

    /**
     * The copy keeps later changes to the caller's object out of the cache. If copying fails, the
     * error is logged and nothing is added.
     */
    fun addResponse(response: BeaconLocationResponse) {
        try {
            // cache a deep copy of the response
            val responseClone = response.deepCopy()
            synchronized(syncResponseList) { cachedBeacons.add(responseClone) }
        } catch (e: Exception) {
            Log.w(TAG, e, "failed to cache beacon")
        }
    }

    /**
     * Returns all matching cached entries, or null as soon as one requested beacon has none. For
     * example, if beacon A has two entries for its event type and beacon B has one, the result has
     * 3 entries. If B has none, the result is null. An empty request yields an empty array, not
     * null.
     */
    fun checkAllBeaconsAreCached(newBeacons: Array<BeaconLocationRequest.Beacon>): Array<BeaconLocationResponse>? {
        if (!cacheEnabled) return null

        synchronized(syncResponseList) {
            removeOldResponses()

            val cachedResponses = ArrayList<BeaconLocationResponse>()
            for (curBeacon in newBeacons) {
                // if ANY of the beacons isn't cached, the cache can't answer the request
                val curCachedMatches = hasCachedBeacon(curBeacon.beaconId, curBeacon.eventType)
                if (curCachedMatches.isEmpty()) {
                    return null
                } else {
                    cachedResponses.addAll(curCachedMatches)
                }
            }

            Log.d(TAG, "all beacons found were cached already, newBeacons.size(): " + newBeacons.size)
            // The array holds the cached objects themselves, not copies.
            return cachedResponses.toTypedArray()
        }
    }

    /**
     * Removes entries whose isCacheTimeout is true, walking backwards for the same index reason as
     * above.
     */
    private fun removeOldResponses() {
        synchronized(syncResponseList) {
            // don't use foreach because the list is changed
            var counter = cachedBeacons.size - 1
            while (counter >= 0) {
                val response = cachedBeacons[counter]
                if (response.isCacheTimeout) {
                    cachedBeacons.removeAt(counter)
                    Log.d(TAG, "remove cached response, new response-size: " + cachedBeacons.size)
                }
                counter--
            }
        }
    }

    /**
     * A null id gives an empty list. Matching needs an equal id and an equal event type. The
     * returned list is new, but its elements are the cached objects.
     */
    fun hasCachedBeacon(id: String?, eventType: Int): List<BeaconLocationResponse> {
        val cachedResponses = ArrayList<BeaconLocationResponse>()

        synchronized(syncResponseList) {
            if (id != null) {
                for (response in cachedBeacons) {
                    val responseId = response.beaconId
                    if (responseId != null && responseId == id && response.eventType == eventType) {
                        cachedResponses.add(response)
                    }
                }
            }
            return cachedResponses
        }
    }

    fun getCachedBeacons(): List<BeaconLocationResponse> {
        synchronized(syncResponseList) {
            // A snapshot, so callers can iterate it without the lock; the elements are still
            // shared.
            return ArrayList(cachedBeacons)
        }
    }

    fun hasCachedBeacons(): Boolean {
        synchronized(syncResponseList) {
            return cachedBeacons.size > 0
        }
    }

    fun reset() {
        synchronized(syncResponseList) { cachedBeacons.clear() }
    }

    companion object {
        private const val TAG = "BeaconResponseCache"
    }
}
