package com.Renrivo.android.slitte

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.MediaController

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.databinding.ActivityFullscreenVideoBinding
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.renrivo.javaLogger.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FullScreenVideoActivity : BaseActivity() {
    private lateinit var binding: ActivityFullscreenVideoBinding

    private val mediaController: MediaController by lazy { MediaController(this) }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        //let the action bar overlay the content
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY)
        // The window feature has to be requested before any content is set, or Android throws, so
        // it stays ahead of setContentView.
        super.onCreate(savedInstanceState)
        binding = ActivityFullscreenVideoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        //set colors of indeterminateDrawable progressBar
        binding.pbLoading.getIndeterminateDrawable()
            .setColorFilter(ColorManager.getINSTANCE().waitcursor, PorterDuff.Mode.SRC_ATOP)
        // Without a URL there is nothing to play, so the activity closes before a player is built.
        if (intent == null || !intent.hasExtra(INTENT_EXTRA_URL)) {
            //can not open activity without url
            finish()
            return
        }

        // Every touch posts its own delayed hide; earlier posts are not cancelled, so several
        // hides may run in a row.
        binding.rlFullScreenVideoContainer.setOnTouchListener { v: View, event: MotionEvent? ->
            v.postDelayed(
                {
                    hideSystemUi()
                },
                TIME_OUT.toLong()
            )
            false
        }

        val player = ExoPlayer.Builder(this).build()
        binding.vvFullscreenVideo.player = player


        binding.vvFullscreenVideo.keepScreenOn = true
        //hide the system UI again after a touch; returning false lets the view handle the touch too
        binding.vvFullscreenVideo.setOnTouchListener { v: View, event: MotionEvent? ->
            v.postDelayed({ hideSystemUi(); }, TIME_OUT.toLong())
            false
        }

        //prepare VideoView
        player.addListener(object : Player.Listener {
            @Deprecated("Deprecated in Java")
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                // This can fire again on any later return to ready; the spinner check limits the
                // start to the first ready state, so a paused or running video is not restarted.
                if (playbackState == Player.STATE_READY) {
                    lifecycleScope.launchWhenCreated {
                        withContext(Dispatchers.Main) {
                            //hide progressBar for video preparing
                            if (player.isPlaying == false && binding.pbLoading.visibility != View.GONE) {
                                binding.pbLoading.visibility = View.GONE
                                player.play()
                                // Hides both the navigation bar and the status bar.
                                binding.pbLoading.postDelayed({ hideSystemUi() }, 2000)
                            }
                        }
                    }
                }
            }
        })


        val videoUri = Uri.parse(intent.getStringExtra(INTENT_EXTRA_URL))
        val mediaItem = MediaItem.fromUri(videoUri)
        with(player) {
            setMediaItem(mediaItem)
            // Playback is started from the STATE_READY listener instead, so the spinner stays up
            // until the player can actually play.
            playWhenReady = false
            prepare()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")
        if (item.itemId == android.R.id.home)
            this.onBackPressedDispatcher.onBackPressed()

        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        binding.vvFullscreenVideo.player?.release()
        super.onDestroy()
    }

    fun hideSystemUi() {
        // Delayed posts may fire after the activity is gone; lifecycleScope is cancelled on
        // destroy, so the window is not touched then.
        lifecycleScope.launchWhenCreated {
            withContext(Dispatchers.Main) {
                //hide status and navigation bars, they reappear temporarily on swipe
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, binding.rlFullScreenVideoContainer).let { controller ->
                    controller.hide(WindowInsetsCompat.Type.systemBars())
                    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            }
        }
    }

    companion object {
        private val TAG = FullScreenVideoActivity::class.java.name
        const val INTENT_EXTRA_URL = "INTENT_EXTRA_URL"
        private const val TIME_OUT = 5000 //delay in ms before the system UI is hidden after a touch
    }
}
