package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Registers the callback that receives the Spotify player's events; without one, the events
 * are no longer sent.
 */
class SpotifySetCallbacksCall : BaseChaynsCall() {
    private var callback: String? = null

    override fun call() {
        if (callback != null) {
            execute({ event: Any? -> injectJavascript(callback, event) })
        } else {
            execute(null)
        }
    }
}
