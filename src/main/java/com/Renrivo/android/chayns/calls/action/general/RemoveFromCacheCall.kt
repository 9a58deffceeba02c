package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Method to remove either specific uris or all cached images
 *
 * ### Parameters
 * * uri: list of uris to remove (not needed if all is true)
 * * cb: success callback
 * * all: boolean if all cache should be removed
 */
internal class RemoveFromCacheCall : BaseChaynsCall() {

    private data class Response(var count: Int)

    var callback: String? = null
    /**
     * Empty by default, so with all set the uri list may be left out.
     */
    var uris: List<String> = arrayListOf()
    var all = false

    override fun call() {
        // The count is wrapped in Response, so the callback receives an object instead of a bare
        // number.
        execute(uris, all) { count: Int ->
            injectJavascript(callback, Response(count))
        }
    }

}
