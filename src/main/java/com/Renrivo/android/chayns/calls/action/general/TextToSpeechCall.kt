package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import java.util.Locale

/**
 * Reads a text aloud.
 *
 * @property text Text to speak
 * @property languageCode Language of the text; the device language if not set
 * @property playOnMute Speaks even if the phone is muted
 */
class TextToSpeechCall : BaseChaynsCall() {
    private lateinit var text: String
    private var languageCode: String? = null
    private var playOnMute = false

    override fun filterRequiredParameters() = arrayOf(text)

    override fun call() {
        execute(languageCode ?: Locale.getDefault().language, text, playOnMute)
    }
}
