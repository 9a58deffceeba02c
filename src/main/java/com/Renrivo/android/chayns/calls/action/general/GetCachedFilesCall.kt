package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the uris of the cached files (see AddToCacheCall and RemoveFromCacheCall).
 */
class GetCachedFilesCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute { uris: Any? ->
            injectJavascript(callback, Response(uris))
        }
    }

    private data class Response(val uris: Any?)
}
