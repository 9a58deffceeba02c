package com.renrivo.android.epsonprinter.util

import android.content.Context
import android.content.SharedPreferences
import com.renrivo.android.epsonprinter.util.EpsonLog.Companion.TAG
import com.renrivo.loggerInterface.LogData

/**
 * All reads and writes of the cached address go through syncSavedData. The lock is re-entrant, so
 * nested calls from the save path do not deadlock.
 */
class EpsonSharedPrefsUtil(private val context: Context) {
    private var lastPrinterAddress: String? = null

    private val syncSavedData = Any()

    private val sharedPrefsName = "epsonLibrary"
    private val keyLastPrinterAddress = "lastPrinterAddress"


    /**
     * Gets the last used printer address
     *
     * Returns cashed value if available.
     *
     * @param forceReload Check disk cache again if true
     */
    fun getLastPrinterAddress(forceReload: Boolean = false): String? {
        synchronized(syncSavedData) {
            // After the first load the cache is never null, because a missing value loads as "".
            // Only forceReload re-reads the disk after that.
            if (lastPrinterAddress == null || forceReload) {
                lastPrinterAddress = loadLastPrinterAddress()
            }
            return lastPrinterAddress
        }
    }

    private fun loadLastPrinterAddress(): String? {
        synchronized(syncSavedData) {
            val value = this.getSharedPreferences().getString(keyLastPrinterAddress, null)

            // A missing key and a stored "" both come back as "", so callers cannot tell "never
            // saved" from "deleted".
            if (value.isNullOrEmpty()) {
                // Value was not set, or empty value was saved
                return ""
            } else {
                EpsonLog.getInstance()?.v(TAG, "printer address loaded: $value")
            }

            return value
        }
    }

    /**
     * Updates the saved value for the last used printer address
     *
     * @param printerAddress The printer address to save
     */
    fun saveLastPrinterAddress(printerAddress: String?) {
        // A null address is ignored rather than clearing the value; use deleteLastPrinterAddress
        // to clear it.
        if (printerAddress == null) {
            return
        }
        synchronized(syncSavedData) {
            // The comparison is against the cache only. Before the first load the cache is null,
            // so any address is written.
            if (printerAddress != lastPrinterAddress) {
                val commitResult =
                    this.getSharedPreferences().edit().putString(keyLastPrinterAddress, printerAddress).commit()

                EpsonLog.getInstance()?.v(TAG, "printer address saved: $printerAddress")

                // On failure the cache keeps its old value. On success it is re-read from disk
                // rather than set directly.
                if (!commitResult) {
                    EpsonLog.getInstance()?.w(TAG, "failed to saveLastPrinterAddress", LogData().add("printerAddress", printerAddress))
                } else {
                    // Value was successfully set, update cached value
                    lastPrinterAddress = loadLastPrinterAddress()
                }
            }
        }
    }

    /**
     * Clear the saved value
     */
    fun deleteLastPrinterAddress() {
        // Stores "", which later loads back as "".
        saveLastPrinterAddress("")
    }

    private fun getSharedPreferences(): SharedPreferences {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences(sharedPrefsName, 0)
    }
}
