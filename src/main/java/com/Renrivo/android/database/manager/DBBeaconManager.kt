package com.Renrivo.android.database.manager

import android.database.Cursor
import com.Renrivo.android.database.SQLDatabaseNew
import com.Renrivo.android.slitte.data.model.BeaconModel

/** The beacons configured for the site, as stored in the beacon table. */
class DBBeaconManager private constructor() {

    val beacons: ArrayList<BeaconModel>
        get() = read(SQLDatabaseNew.TABLE_BEACON, null, null)

    fun hasBeacons(): Boolean = beacons.isNotEmpty()

    fun clearInstance() {
        synchronized(DBBeaconManager::class.java) { instance = null }
    }

    companion object {
        private var instance: DBBeaconManager? = null

        @JvmStatic
        fun getInstance(): DBBeaconManager = synchronized(DBBeaconManager::class.java) {
            instance ?: DBBeaconManager().also { instance = it }
        }

        /** The rows of [table] matching [selection], as beacon models. */
        internal fun read(table: String, selection: String?, args: Array<String>?): ArrayList<BeaconModel> {
            val result = ArrayList<BeaconModel>()
            SQLDatabaseNew.getInstance().readableDatabase.query(table, null, selection, args, null, null, "last_found DESC").use { c ->
                while (c.moveToNext()) result.add(c.toBeacon())
            }
            return result
        }

        private fun Cursor.toBeacon() = BeaconModel(
            getInt(getColumnIndexOrThrow("id")), getString(getColumnIndexOrThrow("uuid")),
            getString(getColumnIndexOrThrow("show_name")), getInt(getColumnIndexOrThrow("sub_number")),
            getInt(getColumnIndexOrThrow("major")), getInt(getColumnIndexOrThrow("minor")),
            getInt(getColumnIndexOrThrow("tobit_major")), getInt(getColumnIndexOrThrow("tobit_minor")),
            getLong(getColumnIndexOrThrow("last_found"))
        )
    }
}
