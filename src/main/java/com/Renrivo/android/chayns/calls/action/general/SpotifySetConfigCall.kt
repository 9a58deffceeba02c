package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the playback options of the Spotify player; an option not given stays as it is.
 */
class SpotifySetConfigCall : BaseChaynsCall() {
    private var shuffle: Boolean? = null
    private var repeat: Boolean? = null

    override fun call() {
        execute(shuffle, repeat)
    }
}
