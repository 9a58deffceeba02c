package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the url of the audio stream (radio) and starts it.
 *
 * @property url Stream url
 * @property visible Shows the playback control
 * @property defaultStream Stores the url as the default stream
 * @property background Keeps playing in the background; null keeps the current setting
 */
class PlaybackURLCall : BaseChaynsCall() {
    private lateinit var url: String
    private var visible = false
    private var defaultStream = false
    private var background: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(url)

    override fun call() {
        execute(url, visible, defaultStream, background)
    }
}
