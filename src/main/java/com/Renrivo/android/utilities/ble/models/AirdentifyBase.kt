package com.renrivo.android.utilities.ble.models

import com.renrivo.android.utilities.ble.Airdentify
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.DiscoveryType

/**
 * A device seen by the scanner (a person advertising its id or a beacon), with its signal history.
 * It counts as expired when not seen for BleManager's device timeout and is dropped after the
 * history timeout.
 */
abstract class AirdentifyBase(
    val mac: String,
    os: String?,
    val id: String,
    rssi: Int,
    val txPower: Int,
    val type: Type
) {
    enum class Type(val flag: Int) {
        Unknown(0),
        Person(1),
        Beacon(2),
        All(3)
    }

    val os: String = os ?: BleManager.OS_UNKNOWN

    /** Kontakt unique id of a beacon, null for persons. */
    open val uid: String? = null

    var rssi: Int = rssi
        private set
    var batteryPercent: Int? = null
    var newDevice = true
    var lostDevice = false
    var configPending = false

    var avgSignal: Int = rssi
        private set
    private var lastAvgSignal = rssi
    private var lastAvgCalc = 0L
    private var changed = false
    private var lastSeenMs = System.currentTimeMillis()
    private val history = ArrayList<Pair<Long, Int>>().apply { add(Pair(lastSeenMs, rssi)) }

    @Synchronized
    fun update(rssi: Int, batteryPower: Int) {
        val now = System.currentTimeMillis()
        // a device seen again after it was reported lost is reported as discovered again
        if (lostDevice) {
            lostDevice = false
            newDevice = true
        }
        if (rssi != this.rssi || (batteryPower >= 0 && batteryPower != batteryPercent)) changed = true
        this.rssi = rssi
        if (batteryPower >= 0) batteryPercent = batteryPower
        lastSeenMs = now
        history.add(Pair(now, rssi))
    }

    /**
     * True once after an update changed the signal or the battery.
     */
    @Synchronized
    fun hasChanged(): Boolean = changed.also { changed = false }

    fun hasExpired(): Boolean = lastSeen() > BleManager.nearbyDeviceTimeout

    fun outOfTimeRange(): Boolean = lastSeen() > BleManager.nearbyHistoryTimeout

    fun markExpired() {
        lastSeenMs = System.currentTimeMillis() - BleManager.nearbyDeviceTimeout - 1
    }

    /** Milliseconds since the device was last seen. */
    fun lastSeen(): Long = System.currentTimeMillis() - lastSeenMs

    fun needUpdate(): Boolean = System.currentTimeMillis() - lastAvgCalc >= AVG_INTERVAL

    /**
     * Averages the rssi of the last AVG_WINDOW ms (older samples are dropped).
     */
    @Synchronized
    fun calcUpdate() {
        val now = System.currentTimeMillis()
        history.removeAll { now - it.first > AVG_WINDOW }
        lastAvgSignal = avgSignal
        if (history.isNotEmpty()) avgSignal = Math.round(history.map { it.second }.average()).toInt()
        lastAvgCalc = now
    }

    fun hasAvgChanged(): Boolean = avgSignal != lastAvgSignal

    /** Estimated distance in meters from the averaged signal, -1.0 if unknown. */
    fun distance(): Double = BleManager.calculateDistance(avgSignal, txPower)

    fun getCbType(dType: DiscoveryType): Airdentify {
        return if (dType == DiscoveryType.Lost) {
            Airdentify(id, dType, type, os, null, null, -1.0)
        } else {
            Airdentify(id, dType, type, os, rssi, avgSignal, distance())
        }
    }

    override fun toString(): String {
        return "${javaClass.simpleName}(id=$id, mac=$mac, os=$os, rssi=$rssi, avg=$avgSignal, txPower=$txPower, battery=$batteryPercent)"
    }

    companion object {
        private const val AVG_INTERVAL = 1000L
        private const val AVG_WINDOW = 5000L
    }
}

fun AirdentifyBase.Type.isType(typeFilter: Int): Boolean = (flag and typeFilter) != 0
