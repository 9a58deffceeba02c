/*
 * Optionally wipes all WebView storage, then empties the app cache directory; any exception is
 * logged rather than thrown.
 */
package com.Renrivo.android.slitte

import android.webkit.WebStorage

import com.renrivo.javaLogger.Log

class SlitteAppClearCache(private val deleteAllData: Boolean) {
    suspend fun execute() {
        try {
            if (deleteAllData) {
                WebStorage.getInstance().deleteAllData()

            }
            // A null app context throws here and is only logged.
            SlitteApp.clearCacheFolder(SlitteApp.getAppContext()!!.cacheDir)
        } catch (e: Exception) {
            Log.e(SlitteApp.TAG, e, "Failed to clean the cache")
        }
    }
}
