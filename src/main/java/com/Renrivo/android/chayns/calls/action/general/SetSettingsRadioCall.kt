/*
 * Sends a stream URL, a volume, fade settings, a reconnect time and a timeout to execute, and
 * returns all seven fields as required.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetSettingsRadioCall : BaseChaynsCall() {

    private lateinit var streamUrl: String
    private var volume: Float = 0F
    private var fadeDurationMs: Int = 0
    private var fadeRateMs: Int = 0
    private var fadeType: Int = 0
    private var reconnectTimeMs: Int = 0
    private var timeoutMs: Int = 0

    override fun filterRequiredParameters() =
            arrayOf(streamUrl, volume, fadeDurationMs, fadeRateMs, fadeType, reconnectTimeMs, timeoutMs)

    enum class FADE_TYPE(val value: Int) {
        CROSSFADE(1),
    }

    override fun call() {
        // The argument order differs from the field order, with fadeType before fadeRateMs, so
        // swapping these two Ints would not be caught at compile time.
        execute(fadeDurationMs, fadeType, fadeRateMs, streamUrl, volume, reconnectTimeMs, timeoutMs)
    }
}
