/*
 * Shows one gallery video. The view is inflated, and the VideoView is pointed at the media info's
 * URI and started once prepared. When rendering begins, it is paused on its first frame, so that
 * frame stands in as a still. Playback state reaches the view model by polling every 500 ms, and
 * control visibility arrives through the controller's attach and detach events. Two observers
 * combine those values to decide whether the play button shows, and they notify the click
 * listener. setMediaInfo must run before the view is created, since the URI is read only there.
 */
package com.Renrivo.android.slitte.components.scrollgalleryview

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.IconView
import android.widget.MediaController
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.Renrivo.android.slitte.R

class VideoFragment : Fragment() {

    lateinit var viewModel: VideoViewModel

    private lateinit var mediaController: MediaController

    lateinit var videoView: VideoView

    /**
     * Read only in onCreateView, so setting it after the view exists does not reload the video.
     */
    private var mMediaInfo: MediaInfo? = null

    val isRunningTester = Handler(Looper.getMainLooper())

    /**
     * Periodically reports the playback state of the video to the view model
     */
    private val isRunningRunnable by lazy {
        object : Runnable {
            override fun run() {
                viewModel.isPlaying.value = videoView.isPlaying
                // Re-posts itself, so it keeps running every 500 ms until onPause clears the
                // handler's queue.
                isRunningTester.postDelayed(this, 500)
            }
        }
    }

    /**
     * Notified whenever the play button hides or shows; when null, only the button changes.
     */
    private var onVideoClickListener: ScrollGalleryView.OnVideoClickListener? = null

    fun setVideoClickListener(onVideoClickListener: ScrollGalleryView.OnVideoClickListener) {
        this.onVideoClickListener = onVideoClickListener
    }

    fun setMediaInfo(mediaInfo: MediaInfo?) {
        mMediaInfo = mediaInfo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[VideoViewModel::class.java]
        val view = inflater.inflate(R.layout.scrollgalleryview_video_fragment, container, false)
        videoView = view.findViewById(R.id.videoView)
        val ivPlayBtn = view.findViewById<IconView>(R.id.ivPlayBtn)

        ivPlayBtn.setOnClickListener { videoView.start() }

        /**
         * Hide play button when video playing, otherwise show
         */
        val isPlayingObserver = Observer<Boolean> { isPlaying ->
            if (isPlaying == true) {
                onVideoClickListener?.onControlsVisible()
                ivPlayBtn.visibility = View.GONE
            } else if (viewModel.areControlsVisible.value == false) {
                // The button shows only when playback stopped and the controls are known to be
                // hidden; a null controls value, as before any controller has attached, leaves the
                // button as it was.
                ivPlayBtn.visibility = View.VISIBLE
                onVideoClickListener?.onControlsHidden()
            }
        }
        viewModel.isPlaying.observe(viewLifecycleOwner, isPlayingObserver)

        /**
         * Hide play button when controls visible, otherwise show
         */
        val areControlsVisibleObserver = Observer<Boolean> { areControlsVisible ->
            if (areControlsVisible == true) {
                onVideoClickListener?.onControlsVisible()
                ivPlayBtn.visibility = View.GONE
            } else if (viewModel.isPlaying.value == false) {
                // This mirrors the playback observer, so both values must agree before the button
                // reappears.
                ivPlayBtn.visibility = View.VISIBLE
                onVideoClickListener?.onControlsHidden()
            }
        }
        viewModel.areControlsVisible.observe(viewLifecycleOwner, areControlsVisibleObserver)


        // Starting on prepare is what leads to the first rendered frame handled by the info
        // listener below.
        val videoViewPreparedListener = MediaPlayer.OnPreparedListener {
            videoView.start()
        }

        // On the first rendered frame, playback is paused and rewound to 0 so that frame stays on
        // screen, and only then is the controller built; returning false reports every info event
        // as unhandled.
        val videoViewInfoListener = MediaPlayer.OnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // Pause la video
                videoView.pause()

                // Se muestra por primera vez el imageView thumbnail
                videoView.seekTo(0)

                // Confeccionar mediaController
                mediaController = MediaController(videoView.context).apply {
                    setAnchorView(this)
                    // Reports the visibility of the controls to the view model
                    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) {
                            // Attach means the controls are shown and detach means hidden; these
                            // updates drive the play-button observers.
                            viewModel.areControlsVisible.value = true
                        }

                        override fun onViewDetachedFromWindow(v: View) {
                            viewModel.areControlsVisible.value = false
                        }

                    })
                }
                videoView.setMediaController(mediaController)

            }

            // Each ACTION_UP toggles the controller once it exists; returning true consumes every
            // touch.
            videoView.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP && ::mediaController.isInitialized) {
                    if (mediaController.isShowing) {
                        mediaController.hide()
                    } else {
                        mediaController.show()
                    }
                }
                true
            }
            false
        }

        videoView.setOnPreparedListener(videoViewPreparedListener)
        videoView.setOnInfoListener(videoViewInfoListener)

        videoView.setVideoURI(mMediaInfo?.loader?.uri)


        return view
    }

    override fun onResume() {
        super.onResume()

        // The first poll runs 500 ms after resume, and the runnable repeats it from there.
        isRunningTester.postDelayed(isRunningRunnable, 500)
    }

    override fun onPause() {
        super.onPause()

        // Passing null removes every pending post on this handler, which stops the poll.
        isRunningTester.removeCallbacksAndMessages(null)

        // The controller only exists once the video has started rendering
        if (::mediaController.isInitialized) {
            mediaController.hide()
        }
        videoView.pause()
    }

}
