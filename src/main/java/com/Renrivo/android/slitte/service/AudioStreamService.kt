package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.IBinder
import com.renrivo.javaLogger.Log

/**
 * Plays the site's radio stream (INTENT_EXTRA_STREAM_URL) while the app asks for it: START_STREAM
 * starts it, STOP_STREAM ends it and the service.
 */
class AudioStreamService : Service() {

    private var player: MediaPlayer? = null
    private var streamUrl: String? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> intent.getStringExtra(EXTRA_STREAM_URL)?.let { play(it) }
            ACTION_STOP -> stopSelf()
        }
        SingletonServiceManager.audioStreamService = player != null
        return START_NOT_STICKY
    }

    private fun play(url: String) {
        if (url == streamUrl && player != null) return
        release()
        streamUrl = url
        player = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            setOnPreparedListener { it.start() }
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

    private fun release() {
        player?.release()
        player = null
    }

    override fun onDestroy() {
        release()
        SingletonServiceManager.audioStreamService = false
        super.onDestroy()
    }

    companion object {
        private const val TAG = "AudioStreamService"
        private const val ACTION_START = "com.Renrivo.android.slitte.START_STREAM"
        private const val ACTION_STOP = "com.Renrivo.android.slitte.STOP_STREAM"
        private const val EXTRA_STREAM_URL = "INTENT_EXTRA_STREAM_URL"
    }
}
