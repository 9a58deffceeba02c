package com.Renrivo.android.slitte.manager

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Base64
import com.Renrivo.android.extensions.isBase64Url
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log
import java.io.File

/**
 * Plays the sounds of the page's PLAY_SOUND call. initMediaPlayer takes a URL or a base64 data
 * URL (written to the cache first); playAsync plays it and runs completionCallback when it has
 * ended or failed. Sounds started one after another may overlap.
 */
class SoundManager private constructor() {

    var completionCallback: (() -> Unit)? = null

    private var mediaPlayer: MediaPlayer? = null
    private var cachedFile: File? = null

    fun initMediaPlayer(url: String) {
        cachedFile = null
        mediaPlayer = null
        val source = if (url.isBase64Url()) {
            File.createTempFile("sound", null, SlitteApp.appContext!!.cacheDir).also {
                it.writeBytes(Base64.decode(url.substringAfter(","), Base64.DEFAULT))
                cachedFile = it
            }.path
        } else {
            url
        }
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            setDataSource(source)
        }
    }

    fun playAsync() {
        val player = mediaPlayer ?: return
        val file = cachedFile
        val callback = completionCallback
        mediaPlayer = null
        player.setOnPreparedListener { it.start() }
        // an error returns false, so the completion listener ends the sound as well
        player.setOnErrorListener { _, what, extra ->
            Log.w(TAG, "Sound failed ($what, $extra)")
            false
        }
        player.setOnCompletionListener {
            it.release()
            file?.delete()
            callback?.invoke()
        }
        player.prepareAsync()
    }

    companion object {
        private const val TAG = "SoundManager"
        private val instance = SoundManager()

        @JvmStatic
        fun getInstance(): SoundManager = instance
    }
}
