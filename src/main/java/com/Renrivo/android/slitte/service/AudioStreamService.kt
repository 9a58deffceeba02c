package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.renrivo.javaLogger.Log

/**
 * Plays the radio stream (INTENT_EXTRA_STREAM_URL) while the app asks for it: START_STREAM
 * starts it, STOP_STREAM ends it and the service, RADIO_INFO tells the pages what plays.
 */
class AudioStreamService : Service() {

    private var player: MediaPlayer? = null
    private var streamUrl: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> intent.getStringExtra(EXTRA_STREAM_URL)?.let { play(it) }
            ACTION_STOP -> stopSelf()
            ACTION_RADIO_INFO -> {
                reportRadioInfo()
                if (player == null) stopSelf()
            }
        }
        SingletonServiceManager.audioStreamService = player != null
        return START_NOT_STICKY
    }

    private fun play(url: String) {
        if (url == streamUrl && player != null) {
            player?.setVolume(volume, volume)
            return
        }
        release()
        streamUrl = url
        SlitteApp.isPlayStream = true
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setVolume(volume, volume)
            setOnPreparedListener {
                it.start()
                reportRadioInfo()
            }
            setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Stream failed ($what, $extra): $url")
                stopSelf()
                true
            }
            try {
                setDataSource(url)
                prepareAsync()
            } catch (e: Exception) {
                Log.e(TAG, e, "Cannot play $url")
                stopSelf()
            }
        }
    }

    /** Fires the pages' RADIO_INFO_CHANGED callbacks (GET_RADIO_INFO) with the stream and its state. */
    private fun reportRadioInfo() {
        val status = when {
            player?.isPlaying == true -> GetRadioInfoCall.PLAY_TYPE.PLAYING
            player != null -> GetRadioInfoCall.PLAY_TYPE.QUEUEING
            else -> GetRadioInfoCall.PLAY_TYPE.PLAY_STOP
        }
        LoginManager.getInstance().notifyWebViews(ChaynsWebViewCallback.RADIO_INFO_CHANGED,
            GetRadioInfoCall.GetRadioInfoRetValue(streamUrl, status.value))
    }

    private fun release() {
        player?.release()
        player = null
        streamUrl = null
        SlitteApp.isPlayStream = false
    }

    override fun onDestroy() {
        release()
        SingletonServiceManager.audioStreamService = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AudioStreamService"
        private const val ACTION_START = "com.Renrivo.android.slitte.START_STREAM"
        const val ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM"
        private const val ACTION_RADIO_INFO = "com.Renrivo.android.slitte.RADIO_INFO"
        private const val EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL"

        /** The stream's volume (0 to 1) the page set with SET_SETTINGS_RADIO. */
        @Volatile
        var volume = 1f
    }
}
