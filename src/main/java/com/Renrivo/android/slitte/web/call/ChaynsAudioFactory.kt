/*
 * Serves numbered web calls for audio: a radio stream run by AudioStreamService, speech-to-text,
 * text-to-speech and one-shot sounds. initFactory maps the call IDs to these handlers. Stream
 * state is shared through preferences. handlePlaybackUrlCall and setSettingsRadio store the page's
 * URL, and startRadioStream reads it back, falling back to the site setting, before sending a
 * start intent to the service. Speech recognition registers a SPEECH_TO_TEXT callback on the web
 * view first and then starts the system recognizer activity. Text-to-speech and sounds are skipped
 * in silent or vibrate mode unless playOnMute is set.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.SoundManager
import com.Renrivo.android.slitte.manager.TextToSpeechManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import java.util.Locale
import kotlin.reflect.KFunction

class ChaynsAudioFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {

    companion object {
        /**
         * Request code for the recognizer activity started in startSpeechRecognition.
         */
        const val INTENT_ACTIVITY_RESULT_SPEECH2TEXT = 684
    }

    /**
     * Evaluated once when the factory is built, so SlitteApp.appContext must already be set or the
     * !! throws.
     */
    val isSpeechRecognitionAvailable: Boolean = SpeechRecognizer.isRecognitionAvailable(SlitteApp.appContext!!)

    fun handlePlaybackUrlCall(url: String,
                              visible: Boolean,
                              defaultStream: Boolean,
                              background: Boolean?) {

        if ((url.startsWith("http") || url.startsWith("https")) && !defaultStream) {
            setRadioStreamUrl(url)
        } else {
            setRadioStreamUrl(null)
        }

        // A null background value leaves the stored background-playing setting unchanged.
        if (background != null) {
            setRadioStreamBackgroundPlaying(background)
        }

        if (visible) {
            showRadioStreamButton()
        } else {
            hideRadioStreamButton()
        }

    }

    fun handlePlaybackControlCall(play: Boolean) {
        // Acts only on a change of state: it stops a playing stream when play is false and starts
        // a stopped one when play is true, so repeated calls do nothing.
        if (!play && SlitteApp.isPlayStream) {
            stopRadioStream()
        }

        if (play && !SlitteApp.isPlayStream) {
            startRadioStream()
        }
    }

    fun handleSpeechToTextCall(title: String?,
                               languageCode: String?,
                               callback: (availableSpeechResults: ArrayList<String>) -> Unit) {
        // Without a recognizer the call returns here and callback is never invoked.
        if (!isSpeechRecognitionAvailable) return

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // A null languageCode falls back to the device locale as a language tag, for example
        // "en-US".
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageCode ?: Locale.getDefault().toLanguageTag())

        if (title != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, title)
        }

        // Wraps the Kotlin lambda in a Callback for startSpeechRecognition.
        startSpeechRecognition(intent, Callback {
            callback(it)
        })
    }

    fun startTextToSpeech(languageCode: String, text: String, playOnMute: Boolean) {
        // Silent and vibrate modes end the call with nothing spoken; normal and any other mode
        // fall through.
        if (!playOnMute) {
            when (getAudioRingerMode()) {
                AudioManager.RINGER_MODE_SILENT,
                AudioManager.RINGER_MODE_VIBRATE -> return
                else -> {
                }
            }
        }

        // Language and text are applied inside initCallback rather than directly, so they take
        // effect only when the manager invokes it.
        TextToSpeechManager
            .getInstance(SlitteApp.appContext!!.applicationContext)
            .apply {
                initCallback = {
                    setLanguage(languageCode)
                    speakMessage(text)
                }
            }
    }

    fun playSound(url: String,
                  playOnMute: Boolean,
                  callback: () -> Unit) {
        if (!playOnMute) {
            val audioManager = SlitteApp.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Unlike startTextToSpeech, any mode other than normal skips playback. The callback
            // still fires, so the caller gets a completion either way.
            if (audioManager.ringerMode != AudioManager.RINGER_MODE_NORMAL) {
                callback()
                return
            }
        }

        // If initMediaPlayer or playAsync throws, the catch invokes callback instead of the
        // completion callback.
        try {
            SoundManager.getInstance().apply {
                initMediaPlayer(url)
                completionCallback = callback
                playAsync()
            }
        } catch (e: Exception) {
            callback()
            e.printStackTrace()
        }
    }

    private fun showRadioStreamButton() {
    }

    private fun hideRadioStreamButton() {
    }

    private fun startRadioStream() {
        // The page's stream URL wins over the site's; without either, no service is started.
        val streamUrl = Preferences.getPreference(SlitteApp.appContext, "PREF_PLAYBACK_CONTROL_STREAMURL", null)
            ?: SettingsManager.getINSTANCE(webView.activity).streamURL ?: return

        Intent(webView.activity, AudioStreamService::class.java)
            .setAction("com.Renrivo.android.slitte.START_STREAM")
            .putExtra("INTENT_EXTRA_STREAM_URL", streamUrl)
            .also {
                webView.activity.startServiceIntent(it)
            }

        // The flag is set once the start intent has been sent.
        SingletonServiceManager.audioStreamService = true
    }

    private fun stopRadioStream() {
        Intent(webView.activity, AudioStreamService::class.java)
            .setAction("com.Renrivo.android.slitte.STOP_STREAM")
            .putExtra("INTENT_EXTRA_STREAM_URL", "stop")
            .also {
                webView.activity.startServiceIntent(it)
            }

        SingletonServiceManager.audioStreamService = true
    }

    /**
     * The page's stream settings: its URL and volume take effect at once on a playing stream, or at
     * the next start.
     */
    fun setSettingsRadio(fadeDurationMs: Int, fadeType: Int, fadeRateMs: Int, streamUrl: String, volume: Float, reconnectTimeMs: Int, timeoutMs: Int) {
        setRadioStreamUrl(streamUrl)
        // Volume is set on AudioStreamService itself rather than through the intent, so a
        // restarted stream picks it up.
        AudioStreamService.volume = volume
        if (SlitteApp.isPlayStream) {
            startRadioStream()
        }
    }

    private fun setRadioStreamUrl(streamUrl: String?) {
        // This is the same key startRadioStream reads first; null clears it so the site URL is
        // used.
        Preferences.setPreference(SlitteApp.appContext, "PREF_PLAYBACK_CONTROL_STREAMURL", streamUrl)
    }

    private fun setRadioStreamBackgroundPlaying(playInBackground: Boolean) {
        Preferences.setPreference(SlitteApp.appContext, "PREF_AUDIO_PLAY_IN_BACKGROUND", playInBackground)
    }

    fun startSpeechRecognition(intent: Intent, callback: Callback<ArrayList<String>>?) {
        // The callback is registered before the recognizer starts so that it is in place when the
        // result arrives. A result that is not an ArrayList (null when cancelled) becomes an empty list.
        webView.setCallback<Any?>(ChaynsWebViewCallback.SPEECH_TO_TEXT, {
            callback?.callback(it as? ArrayList<String> ?: arrayListOf())
        })
        webView.activity.startActivityForResult(intent, INTENT_ACTIVITY_RESULT_SPEECH2TEXT)
    }

    private fun getAudioRingerMode(): Int {
        // Returns one of the AudioManager RINGER_MODE_ constants, which callers compare against.
        return (SlitteApp.appContext!!.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        // Call IDs to handlers: 22 sets the stream URL, 24 controls playback, 82 starts
        // speech-to-text, 83 starts text-to-speech, 98 plays a sound and 213 applies the stream
        // settings.
        return mapOf(22 to ::handlePlaybackUrlCall,
                     24 to ::handlePlaybackControlCall,
                     82 to ::handleSpeechToTextCall,
                     83 to ::startTextToSpeech,
                     98 to ::playSound,
                     213 to ::setSettingsRadio)
    }

}
