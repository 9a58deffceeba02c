package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.slitte.data.model.BeaconAction.LocalPush

/**
 * Decides when a beacon's local push may be shown again: once per visit, i.e. only after the
 * beacon was out of range for MIN_LOST_DURATION. Remembers the pushes shown, so a repeated push
 * replaces its notification instead of adding one.
 */
class LocalPushManager private constructor() {

    private class BeaconState {
        var lostAt: Long? = null
        var returnedAt: Long? = null
        var lastUpdate: Long = System.currentTimeMillis()
    }

    private val lock = Any()
    private val beaconStates = HashMap<String, BeaconState>()
    private val localPushes = ArrayList<LocalPush>()

    /**
     * Called for every scan result (found) and when a beacon leaves (not found).
     */
    fun updateBeaconFound(beaconId: String?, found: Boolean) {
        if (beaconId == null) return
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val state = beaconStates.getOrPut(beaconId) { BeaconState() }
            state.lastUpdate = now
            if (!found) {
                val lost = state.lostAt
                val returned = state.returnedAt
                if (lost == null || (returned != null && returned - lost < MIN_LOST_DURATION)) state.lostAt = now
                state.returnedAt = null
            } else if (state.lostAt != null && state.returnedAt == null) {
                state.returnedAt = now
            }
        }
    }

    /**
     * True for a beacon without a shown push yet, or one that was away for at least
     * MIN_LOST_DURATION before it came back.
     */
    fun beaconWasLostForMinDuration(beaconId: String?): Boolean {
        if (beaconId == null) return false
        synchronized(lock) {
            if (localPushes.none { it.beaconId == beaconId }) return true
            val state = beaconStates[beaconId] ?: return true
            val lostAt = state.lostAt ?: return false
            val backAt = state.returnedAt ?: System.currentTimeMillis()
            return backAt - lostAt >= MIN_LOST_DURATION
        }
    }

    /**
     * The shown push with the same beacon and text, or null.
     */
    fun isAlreadyDisplayed(localPush: LocalPush): LocalPush? =
        synchronized(lock) { localPushes.firstOrNull { it.isSamePush(localPush) } }

    /**
     * Remembers a shown push (replacing the same one) and starts a new visit for its beacon.
     */
    fun addLocalPush(localPush: LocalPush) {
        synchronized(lock) {
            localPushes.removeAll { it.isSamePush(localPush) }
            localPushes.add(localPush)
            localPush.beaconId?.let { id ->
                beaconStates[id]?.apply {
                    lostAt = null
                    returnedAt = null
                }
            }
        }
    }

    /**
     * Forgets pushes and beacons not seen for MAX_ENTRY_AGE.
     */
    fun removeOldEntries() {
        val limit = System.currentTimeMillis() - MAX_ENTRY_AGE
        synchronized(lock) {
            localPushes.removeAll { it.shownTime < limit }
            beaconStates.entries.removeAll { it.value.lastUpdate < limit }
        }
    }

    companion object {
        const val MIN_LOST_DURATION = 10 * 60 * 1000L
        const val MAX_ENTRY_AGE = 24 * 60 * 60 * 1000L

        private val INSTANCE: LocalPushManager by lazy { LocalPushManager() }

        @JvmStatic
        fun getInstance(): LocalPushManager = INSTANCE
    }
}
