package com.renrivo.android.tobittextlib

import android.content.Context
import com.google.gson.JsonParser

/**
 * The pre-fetched libs bundled as a raw resource: {"<libName>": {"<language>": {"<key>": "<text>"}}}.
 */
internal object RawLib {

    private const val RAW_ETAG = "raw"

    /**
     * Stores each bundled lib. With [onlyIfMissing], a lib that is already stored (downloaded
     * earlier) is kept.
     */
    fun parseAndSave(context: Context, fileNameWithoutExtension: String, onlyIfMissing: Boolean) {
        val id = context.resources.getIdentifier(fileNameWithoutExtension, "raw", context.packageName)
        if (id == 0) {
            TobitTextLib.log?.w(TobitTextLibAPI.TAG, "No pre-fetched libs \"$fileNameWithoutExtension\" found.")
            return
        }
        val json = context.resources.openRawResource(id).bufferedReader().use { it.readText() }
        val updater = TobitTextLibData.Updater(context)
        JsonParser.parseString(json).asJsonObject.entrySet().forEach { (libName, languages) ->
            languages.asJsonObject.entrySet().forEach { (language, texts) ->
                if (!onlyIfMissing || TobitTextLibData.getText(context, libName, language) == null) {
                    updater.updateLib(libName, language, 0L, RAW_ETAG, texts.toString())
                }
            }
        }
        updater.save()
    }
}
