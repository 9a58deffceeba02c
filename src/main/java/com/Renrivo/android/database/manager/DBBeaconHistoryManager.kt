package com.Renrivo.android.database.manager

import com.Renrivo.android.database.SQLDatabaseNew
import com.Renrivo.android.slitte.data.model.BeaconModel

/** The beacons found, as stored in the beacon_history table; newest first. */
class DBBeaconHistoryManager private constructor() {

    /** The history of one sub number; -1 gives the whole history. */
    fun getBeacons(subNumber: Int): ArrayList<BeaconModel> =
        if (subNumber == -1) DBBeaconManager.read(SQLDatabaseNew.TABLE_BEACON_HISTORY, null, null)
        else DBBeaconManager.read(SQLDatabaseNew.TABLE_BEACON_HISTORY, "sub_number = ?", arrayOf(subNumber.toString()))

    fun clearInstance() {
        synchronized(DBBeaconHistoryManager::class.java) { instance = null }
    }

    companion object {
        private var instance: DBBeaconHistoryManager? = null

        @JvmStatic
        fun getInstance(): DBBeaconHistoryManager = synchronized(DBBeaconHistoryManager::class.java) {
            instance ?: DBBeaconHistoryManager().also { instance = it }
        }
    }
}
