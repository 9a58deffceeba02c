package com.renrivo.android.tobittextlib

import android.content.Context
import android.content.SharedPreferences

/**
 * The stored text libs: per lib and language the JSON text, its ETag (for conditional update
 * requests) and when it was downloaded. Kept in the lib's own SharedPreferences file.
 */
internal object TobitTextLibData {
    private const val PREFS_NAME = "TOBITTEXTLIB_DATA"
    private const val TEXT = "text_"
    private const val ETAG = "etag_"
    private const val DOWNLOAD_TIME = "downloadTime_"

    /** "lib:lang", the name a lib has in logs and storage keys. */
    fun getLibIdentifier(libName: String, language: String): String = "$libName:$language"

    fun getText(context: Context, libName: String, language: String): String? =
        prefs(context).getString(TEXT + getLibIdentifier(libName, language), null)

    fun getETag(context: Context, libName: String, language: String): String? =
        prefs(context).getString(ETAG + getLibIdentifier(libName, language), null)

    fun getDownloadTime(context: Context, libName: String, language: String): Long =
        prefs(context).getLong(DOWNLOAD_TIME + getLibIdentifier(libName, language), 0L)

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Collects lib updates and writes them together with save(). */
    class Updater(context: Context) {
        private val editor = prefs(context).edit()

        fun updateLib(libName: String, language: String, downloadTime: Long, eTag: String?, text: String): Updater {
            val id = getLibIdentifier(libName, language)
            editor.putString(TEXT + id, text)
                .putString(ETAG + id, eTag)
                .putLong(DOWNLOAD_TIME + id, downloadTime)
            return this
        }

        fun save() {
            editor.apply()
        }
    }
}
