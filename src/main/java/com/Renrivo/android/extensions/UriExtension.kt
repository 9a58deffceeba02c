/*
 * Query-parameter helpers in which mergeQueryParameter copies every parameter of another Uri
 * through replaceOrAddQueryParameter, so values from the argument win.
 */
package com.Renrivo.android.extensions

import android.net.Uri
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

fun Uri.replaceOrAddQueryParameter(key: String, newValue: String): Uri {
    val builder = buildUpon().apply {
        clearQuery()
        // These names and values are read from the original Uri, not from the cleared builder, and
        // each key keeps only its first value.
        for (paramKey in queryParameterNames) {
            if (paramKey != key) {
                appendQueryParameter(paramKey, getQueryParameter(paramKey))
            }
        }
        // The replaced key always moves to the end of the query.
        appendQueryParameter(key, newValue)
    }
    return builder.build()
}

fun Uri.mergeQueryParameter(uri: Uri): Uri {
    // On failure the parameters merged so far are kept
    var mergedUri = this
    try {
        for (key in uri.queryParameterNames) {
            uri.getQueryParameter(key)?.let { value ->
                mergedUri = mergedUri.replaceOrAddQueryParameter(key, value)
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        Log.e("UriExtension", e, "mergedQueryParameter", LogData().add("this", this.toString()))
    }
    return mergedUri
}
