package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the media volume.
 *
 * @property volume Volume in percent
 */
class ControlVolumeCall : BaseChaynsCall() {
    private var volume: Int? = null

    override fun filterRequiredParameters() = arrayOf(volume)

    override fun call() {
        execute(volume!!)
    }
}
