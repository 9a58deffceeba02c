/*
 * Custom-drawn round shutter button made of an outer ring and a filled inner disc whose radius is
 * scaled by innerSizePct. A touch down shrinks the disc and schedules a switch to video mode after
 * 500 ms. If the finger is still down then, the disc turns the video colour and animates from 1.2
 * to 0.85, and the video-start callback fires. Releasing cancels any pending switch and fires the
 * video-end callback if video mode was reached, or the screenshot callback if not, while a cancel
 * only ends a running video. Callers register the three optional callbacks through the setters.
 */
package com.Renrivo.android.slitte.ar

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat

import com.Renrivo.android.slitte.R

/**
 * An iOS-like camera button: a short press takes a screenshot,
 * holding it down records a video.
 */
class IOSCameraButton : AppCompatButton {

    /**
     * Each constructor force-unwraps context, so a null context throws.
     */
    constructor(context: Context?) : super(context!!)

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs, R.attr.borderlessButtonStyle)

    /**
     * R.attr.borderlessButtonStyle is passed as the default style in place of defStyleAttr.
     */
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, R.attr.borderlessButtonStyle)

    companion object {
        private const val ANIMATION_DURATION = 300L

        // How long a press must last, in milliseconds, before switchToVideoModeRunnable runs.
        private const val SWITCH_TO_VIDEO_DELAY = 500L

        // Scale factors for the inner disc radius: 1.0 at rest, 1.2 as the start of the video
        // pulse, and 0.85 while held.
        private const val SIZE_INITIAL = 1.0f
        private const val SIZE_OUTER_PULSE = 1.2f
        private const val SIZE_SHRUNK = 0.85f

        // Ring stroke width in pixels. It is subtracted once from the half-diameter for the ring
        // radius and again for the inner disc.
        private const val OUTER_STROKE_WIDTH = 14f
    }

    /**
     * Current scale of the inner disc, written by the ValueAnimators and read in onDraw.
     */
    private var innerSizePct = SIZE_INITIAL

    private var onVideoStartListener: (() -> Unit)? = null
    private var onVideoEndListener: (() -> Unit)? = null
    private var onScreenshotListener: (() -> Unit)? = null

    private val insidePaint = Paint()
    private val outerPaint = Paint()

    private var innerPhotoColor = 0
    private var innerVideoColor = 0

    /**
     * touched picks the animation direction in doUpdate. isVideoMode records whether the delayed
     * switch ran during the current press, which decides the callback ACTION_UP fires.
     */
    private var touched = false
    private var isVideoMode = false

    /**
     * Posted on ACTION_DOWN and removed on ACTION_UP or ACTION_CANCEL, so it only runs when a
     * press outlasts SWITCH_TO_VIDEO_DELAY.
     */
    private val switchToVideoModeRunnable = Runnable {
        isVideoMode = true

        onVideoStartListener?.invoke()

        setInsideColor(innerVideoColor)

        // Animate button like on iOS
        ValueAnimator.ofFloat(SIZE_OUTER_PULSE, SIZE_SHRUNK).apply {
            duration = ANIMATION_DURATION
            addUpdateListener {
                innerSizePct = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipToOutline = false
        }

        with(context) {
            innerPhotoColor = ContextCompat.getColor(this, R.color.ar_camera_photo)
            innerVideoColor = ContextCompat.getColor(this, R.color.ar_camera_video)
        }

        // The ring keeps the photo colour, because only the inner disc ever switches to the video
        // colour.
        setOutsideColor(innerPhotoColor)
        setInsideColor(innerPhotoColor)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Masking strips the pointer index bits. Other actions such as ACTION_MOVE are not handled
        // here but still reach the superclass.
        when (event.action.and(MotionEvent.ACTION_MASK)) {
            MotionEvent.ACTION_DOWN -> {
                touched = true

                postDelayed(switchToVideoModeRunnable, SWITCH_TO_VIDEO_DELAY)
                doUpdate()
            }
            MotionEvent.ACTION_UP -> {
                touched = false

                // Removing the pending runnable first means a short tap stays a screenshot and
                // never enters video mode.
                removeCallbacks(switchToVideoModeRunnable)
                if (isVideoMode) {
                    onVideoEndListener?.invoke()
                } else {
                    onScreenshotListener?.invoke()
                }
                isVideoMode = false

                doUpdate()
            }
            MotionEvent.ACTION_CANCEL -> {
                touched = false

                removeCallbacks(switchToVideoModeRunnable)
                if (isVideoMode) {
                    onVideoEndListener?.invoke()
                }
                isVideoMode = false

                doUpdate()
            }
        }

        // Returning the superclass result keeps the button's normal click and pressed-state
        // handling.
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // A 200x160 view gives diameter 200, an outer radius of 100-14=86 and an inner radius of
        // (86-14)*1.0=72 at rest, or about 61 when shrunk to 0.85.
        val diameter = if (height > width) height.toFloat() else width.toFloat()
        val outerRadius = (diameter / 2) - OUTER_STROKE_WIDTH
        val innerRadius = (outerRadius - OUTER_STROKE_WIDTH) * innerSizePct

        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), outerRadius, outerPaint)
        canvas.drawCircle((width / 2).toFloat(), (height / 2).toFloat(), innerRadius, insidePaint)
    }

    /**
     * Resets the disc to the photo colour and animates it toward 0.85 on press or back to 1.0 on
     * release, redrawing on each frame.
     */
    private fun doUpdate() {
        setInsideColor(innerPhotoColor)
        val anim = if (touched) ValueAnimator.ofFloat(SIZE_INITIAL, SIZE_SHRUNK) else ValueAnimator.ofFloat(SIZE_SHRUNK, SIZE_INITIAL)
        anim.duration = ANIMATION_DURATION
        anim.addUpdateListener {
            innerSizePct = it.animatedValue as Float
            invalidate()
        }
        anim.start()
    }

    private fun setOutsideColor(color: Int) {
        outerPaint.apply {
            isAntiAlias = true
            this.color = color
            strokeWidth = OUTER_STROKE_WIDTH
            style = Paint.Style.STROKE
        }

        invalidate()
    }

    private fun setInsideColor(color: Int) {
        insidePaint.apply {
            isAntiAlias = true
            this.color = color
            style = Paint.Style.FILL_AND_STROKE
        }

        invalidate()
    }

    /**
     * Callbacks run on the UI thread, from onTouchEvent or the posted runnable, and setting one
     * again replaces the previous one.
     */
    fun setScreenshotListener(callback: (() -> Unit)) {
        this.onScreenshotListener = callback
    }

    fun setVideoStartListener(callback: (() -> Unit)) {
        this.onVideoStartListener = callback
    }

    fun setVideoEndListener(callback: (() -> Unit)) {
        this.onVideoEndListener = callback
    }
}
