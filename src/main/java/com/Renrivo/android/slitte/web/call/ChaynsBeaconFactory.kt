/*
 * Answers numbered web calls about beacons by reading the beacon and beacon-history databases and
 * converting each stored BeaconModel into the library's Beacon type through BeaconCallModel.
 * initFactory maps each call number to one of the public methods, and the caller invokes the
 * method behind a number. Only getBeaconHistory reports through a callback. The other methods
 * return their result directly. detectBeacons only hands the call to the detection service
 * handler.
 */
package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.BeaconMonitoringStatusCall.BeaconMonitoringError
import com.Renrivo.android.chayns.calls.action.general.DetectBeaconsCall
import com.Renrivo.android.chayns.calls.data.Beacon
import com.Renrivo.android.database.manager.DBBeaconHistoryManager
import com.Renrivo.android.database.manager.DBBeaconManager
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconModel
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import kotlin.reflect.KFunction

class ChaynsBeaconFactory : ChaynsCallFactory {

    /**
     * Copies a stored BeaconModel into a Beacon for the web call results. Being an inner class, it
     * can only be built through a ChaynsBeaconFactory instance.
     */
    private inner class BeaconCallModel(_beacon: BeaconModel) : Beacon() {
        init {
            id = _beacon.id
            uuid = _beacon.uuid
            showName = _beacon.showName
            subNumber = _beacon.subNumber
            timestamp = _beacon.lastFound
            // Without Tobit IDs the raw major/minor are used; otherwise the Tobit major goes first and the raw values move to the V2 fields
            if (_beacon.tobitMajor == -1 && _beacon.tobitMinor == -1) {
                major = _beacon.major
                minor = _beacon.minor
            } else {
                // The raw path needs both Tobit values at -1, so a model with tobitMajor 7 and
                // tobitMinor -1 lands here. Its major becomes 7, and minor keeps the raw minor.
                major = _beacon.tobitMajor
                minor = _beacon.minor
                majorV2 = _beacon.major
                minorV2 = _beacon.minor
            }
        }
    }

    fun listBeaconCall(): ArrayList<Beacon> {
        return getBeacons()
    }

    /**
     * Bluetooth is checked before configured beacons, so with Bluetooth off and no beacons the
     * answer is monitoringNotStarted, not noLocationBeacons.
     */
    fun getBeaconMonitoringStatus(): Pair<BeaconMonitoringError, String> {
        when {
            !isBluetoothAvailable() -> return BeaconMonitoringError.monitoringNotStarted to "Monitoring not started"
            !hasBeacons() -> return BeaconMonitoringError.noLocationBeacons to "No beacons configured for location"
        }

        return BeaconMonitoringError.monitoringRunning to "Monitoring running"

    }

    /**
     * Loads the history for one subNumber and skips null entries. The callback runs on the calling
     * thread before this returns. It gets an empty list when the database returns null or nothing.
     */
    fun getBeaconHistory(subNumber: Int, callback: (ArrayList<Beacon>) -> Unit) {
        val mBeacons = DBBeaconHistoryManager.getInstance().getBeacons(subNumber)

        val listBeaconHistory: ArrayList<Beacon> =
            if (mBeacons != null && mBeacons.size > 0) {
                val tBeacons = ArrayList<Beacon>()
                var i = 0
                val ni = mBeacons.size
                while (i < ni) {
                    if (mBeacons[i] != null) {
                        tBeacons.add(BeaconCallModel(mBeacons[i]))
                    }
                    i++
                }
                tBeacons
            } else {
                ArrayList()
            }

        callback.invoke(listBeaconHistory)
    }

    /**
     * Converts every stored beacon and drops null entries. It returns a fresh list on each call,
     * and that list is empty rather than null when the database has none.
     */
    fun getBeacons(): ArrayList<Beacon> {
        val mBeacons = DBBeaconManager.getInstance().beacons
        return if (mBeacons != null && mBeacons.size > 0) {
            val tBeacons = ArrayList<Beacon>()
            var i = 0
            val ni = mBeacons.size
            while (i < ni) {
                if (mBeacons[i] != null) {
                    tBeacons.add(BeaconCallModel(mBeacons[i]))
                }
                i++
            }
            tBeacons
        } else {
            ArrayList()
        }
    }

    /** Saves the page's beacon search (or its cancel) for the search service, then starts or stops it. */
    fun detectBeacons(call: DetectBeaconsCall) {
        // When the handler instance is null, nothing is saved and the service is neither started
        // nor stopped.
        DetectBeaconServiceHandler.getInstance()?.let {
            it.saveBeaconSearch(call)
            it.startOrStopServiceBasedOnSharedPreferences(SlitteActivity.getInstance(), true)
        }
    }

    private fun hasBeacons(): Boolean {
        return DBBeaconManager.getInstance().hasBeacons()
    }


    private fun isBluetoothAvailable(): Boolean {
        return SlitteApp.isBluetoothAvailable()
    }

    /**
     * Keys are the call numbers the web layer dispatches on. Each value is a bound reference to
     * this instance's method.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            39 to ::listBeaconCall,
            46 to ::getBeaconMonitoringStatus,
            36 to ::getBeaconHistory,
            261 to ::detectBeacons
        )
    }
}
