package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Vibrates the device.
 *
 * @property pattern Alternating pause and vibration durations in ms
 */
class VibrateCall : BaseChaynsCall() {
    private var pattern: LongArray? = null

    override fun filterRequiredParameters() = arrayOf(pattern)

    override fun call() {
        execute(pattern!!)
    }
}
