package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Plays or stops the audio stream set by PlaybackURLCall.
 */
class PlaybackControlCall : BaseChaynsCall() {
    private var play: Boolean? = null

    override fun filterRequiredParameters() = arrayOf(play)

    override fun call() {
        execute(play!!)
    }
}
