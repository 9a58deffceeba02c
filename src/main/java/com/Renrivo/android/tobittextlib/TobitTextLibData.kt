package com.renrivo.android.tobittextlib

import android.content.Context

/**
 * The stored text libs: one JSON text per lib and language with the ETag and time of its download.
 */
internal object TobitTextLibData {

    private const val PREFS = "TobitTextLibData"

    fun getLibIdentifier(libName: String, language: String): String = "$libName:$language"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getText(context: Context, libName: String, language: String): String? =
        prefs(context).getString("text:" + getLibIdentifier(libName, language), null)

    fun getETag(context: Context, libName: String, language: String): String? =
        prefs(context).getString("etag:" + getLibIdentifier(libName, language), null)

    class Updater(private val context: Context) {
        private val editor = prefs(context).edit()

        fun updateLib(libName: String, language: String, downloadTime: Long, eTag: String, text: String): Updater {
            val id = getLibIdentifier(libName, language)
            editor.putString("text:$id", text).putString("etag:$id", eTag).putLong("time:$id", downloadTime)
            return this
        }

        fun save() {
            editor.apply()
        }
    }
}
