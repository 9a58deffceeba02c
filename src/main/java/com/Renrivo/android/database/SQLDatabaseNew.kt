package com.Renrivo.android.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.Renrivo.android.slitte.SlitteApp

/**
 * The app's database: the beacons configured for the site (beacon) and the beacons found
 * (beacon_history). One instance per process until clearInstance (the settings' reset).
 */
class SQLDatabaseNew private constructor(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in listOf(TABLE_BEACON, TABLE_BEACON_HISTORY)) {
            db.execSQL("CREATE TABLE $table (id INTEGER, uuid TEXT, show_name TEXT, sub_number INTEGER, major INTEGER, minor INTEGER, tobit_major INTEGER DEFAULT -1, tobit_minor INTEGER DEFAULT -1, last_found INTEGER)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** Closes the database; the next getInstance opens it again. */
    fun clearInstance() {
        synchronized(SQLDatabaseNew::class.java) {
            close()
            instance = null
        }
    }

    companion object {
        const val DATABASE_NAME = "slitte.db"
        const val TABLE_BEACON = "beacon"
        const val TABLE_BEACON_HISTORY = "beacon_history"
        private var instance: SQLDatabaseNew? = null

        @JvmStatic
        fun getInstance(): SQLDatabaseNew = synchronized(SQLDatabaseNew::class.java) {
            instance ?: SQLDatabaseNew(SlitteApp.appContext!!).also { instance = it }
        }
    }
}
