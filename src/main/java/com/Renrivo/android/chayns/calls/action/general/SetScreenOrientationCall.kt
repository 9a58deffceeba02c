package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets (or resets) the screen orientation.
 *
 * @property orientation Id of the orientation
 */
class SetScreenOrientationCall : BaseChaynsCall() {
    private var orientation: Int? = null

    override fun filterRequiredParameters() = arrayOf(orientation)

    override fun call() {
        execute(orientation!!)
    }
}
