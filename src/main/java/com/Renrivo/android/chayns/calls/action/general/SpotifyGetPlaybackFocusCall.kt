package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns whether this device has the Spotify playback.
 */
class SpotifyGetPlaybackFocusCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute({ focus: Any? -> injectJavascript(callback, focus) })
    }
}
