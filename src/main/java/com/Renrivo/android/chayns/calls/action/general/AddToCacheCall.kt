package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Loads files into the cache, so they can be shown offline.
 *
 * @property uris Uris of the files
 */
class AddToCacheCall : BaseChaynsCall() {

    private data class Response(var count: Int)

    private var callback: String? = null
    private var uris: List<String> = arrayListOf()

    override fun call() {
        // The callback gets the number of files cached.
        execute(uris) { count: Int ->
            injectJavascript(callback, Response(count))
        }
    }
}
