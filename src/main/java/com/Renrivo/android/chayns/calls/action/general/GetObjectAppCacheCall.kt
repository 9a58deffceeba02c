package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * <pre>
 * Liest den unter einem Key gespeicherten Wert aus dem App-Cache aus.
 * Das Callback wird mit einem Objekt aufgerufen, das den Wert enthält.
 *
 * @param key        Identifikator des Wertes
 * @param accessMode Access Modifier des Wertes
 * @param callback   Name der Callback Funktion
 * </pre>
 */
class GetObjectAppCacheCall : BaseChaynsCall() {
    private lateinit var key: String
    private var accessMode = 0
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        // Both callback and key are required, while accessMode falls back to 0.
        return arrayOf(callback, key)
    }

    override fun call() {
        // A null cache value reaches the callback as null itself, not wrapped in a response
        // object.
        execute(key, accessMode, { value: Any? ->
            injectJavascript(callback, value?.let { GetObjectAppCacheCallResponse(it) })
        })
    }

    private data class GetObjectAppCacheCallResponse(private val `object`: Any)
}
