package com.Renrivo.android.slitte.manager

import android.content.Context
import android.speech.tts.TextToSpeech
import com.renrivo.javaLogger.Log
import java.util.Locale

/**
 * Speaks the texts of the page's TEXT_TO_SPEECH call with the device's speech engine. initCallback
 * runs once the engine is up, at once when it already is.
 */
class TextToSpeechManager private constructor(context: Context) : TextToSpeech.OnInitListener {

    private var isInitialized = false
    private val textToSpeech = TextToSpeech(context, this)

    var initCallback: (() -> Unit)? = null
        set(value) {
            field = value
            if (isInitialized) value?.invoke()
        }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            isInitialized = true
            initCallback?.invoke()
        } else {
            // the next call tries a new engine
            Log.w(TAG, "Speech engine failed to start ($status)")
            // null when the engine reports back from within its own constructor
            (textToSpeech as TextToSpeech?)?.shutdown()
            instance = null
        }
    }

    fun setLanguage(languageCode: String) {
        textToSpeech.setLanguage(Locale.forLanguageTag(languageCode))
    }

    fun speakMessage(text: String) {
        textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text.hashCode().toString())
    }

    companion object {
        private const val TAG = "TextToSpeechManager"
        private var instance: TextToSpeechManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): TextToSpeechManager =
            instance ?: TextToSpeechManager(context).also { instance = it }
    }
}
