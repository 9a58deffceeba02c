package com.renrivo.android.tobittextlib

import android.content.Context
import com.google.gson.JsonParser

/**
 * The text libs bundled with the app as a raw resource: a JSON object
 * `{ "<lib>": { "<lang>": { "<key>": "<text>", ... } } }`. They are stored like downloaded libs,
 * so the app has texts before any download.
 */
internal object RawLib {
    private val TAG: String = RawLib::class.java.simpleName

    /**
     * Stores every lib of the raw file [fileNameWithoutExtension]. With keepExisting a lib already
     * stored (for example a newer download) is left as it is; without it every lib is rewritten,
     * which repairs corrupt stored libs.
     */
    fun parseAndSave(context: Context, fileNameWithoutExtension: String, keepExisting: Boolean) {
        try {
            val resId = context.resources.getIdentifier(fileNameWithoutExtension, "raw", context.packageName)
            if (resId == 0) {
                TobitTextLib.log?.w(TAG, "No bundled libs \"$fileNameWithoutExtension\"")
                return
            }
            val raw = context.resources.openRawResource(resId).bufferedReader().use { it.readText() }
            val updater = TobitTextLibData.Updater(context)
            for ((libName, languages) in JsonParser.parseString(raw).asJsonObject.entrySet()) {
                for ((language, texts) in languages.asJsonObject.entrySet()) {
                    if (keepExisting && TobitTextLibData.getText(context, libName, language) != null) continue
                    // No ETag: the first update check downloads the lib in full.
                    updater.updateLib(libName, language, 0L, null, texts.toString())
                }
            }
            updater.save()
        } catch (e: Exception) {
            TobitTextLib.log?.e(TAG, e, "Cannot read bundled libs \"$fileNameWithoutExtension\"")
        }
    }
}
