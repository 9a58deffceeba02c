package com.Renrivo.android.slitte.service

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

import com.renrivo.javaLogger.Log

/**
 * Plays the app's start sound (raw resource "appstart") once and stops itself. The splash starts
 * it only when that resource exists, so it is looked up by name here too.
 */
class AppStartAudioService : Service() {
	private var mediaPlayer: MediaPlayer? = null

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// a second start while the sound plays does not play it again
		if (mediaPlayer != null) return START_NOT_STICKY

		val soundId = resources.getIdentifier("appstart", "raw", packageName)
		val player = if (soundId != 0) MediaPlayer.create(this, soundId) else null
		if (player == null) {
			Log.w(TAG, "App start sound not available")
			stopSelf()
			return START_NOT_STICKY
		}

		mediaPlayer = player
		player.setOnCompletionListener { stopSelf() }
		player.setOnErrorListener { _, what, extra ->
			Log.w(TAG, "App start sound failed ($what, $extra)")
			stopSelf()
			true
		}
		player.start()
		return START_NOT_STICKY
	}

	override fun onDestroy() {
		mediaPlayer?.release()
		mediaPlayer = null
		super.onDestroy()
	}

	companion object {
		private const val TAG = "AppStartAudioService"
	}
}
