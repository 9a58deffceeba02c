/*
 * Draws a circular shutter-style button: a white stroked ring sized to the smaller side of the
 * view, and a filled white disc inside it whose radius is scaled by innerSizePct. Touch events
 * drive the state. A press sets touched and animates the disc from full size down to 85%, and a
 * release or cancel animates it back. Only a release while the view is enabled fires the
 * registered screenshot callback. Each animation frame writes innerSizePct and invalidates the
 * view, so onDraw always paints with the latest value.
 */
package com.renrivo.documentscanner.presentation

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
import com.renrivo.documentscanner.R

internal class CameraButton : AppCompatButton {
    private val insidePaint = Paint()
    private val outerPaint = Paint()
    private var innerPhotoColor = 0

    /**
     * Scale factor for the inner disc radius: 1 when idle, animated down to SIZE_SHRUNK (0.85)
     * while pressed.
     */
    private var innerSizePct = 1f
    private var touched = false

    private var onScreenshotListener: (() -> Unit)? = null

    companion object {
        private const val OUTER_STROKE_WIDTH = 14f
        private const val ANIMATION_DURATION: Long = 300
        private const val SIZE_SHRUNK = 0.85f
        private const val SIZE_INITIAL = 1f
    }

    constructor(context: Context?) : super(context!!) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(
        context!!, attrs, R.attr.borderlessButtonStyle
    ) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context!!, attrs, R.attr.borderlessButtonStyle
    ) {
        init()
    }

    /**
     * Masking with ACTION_MASK strips the pointer index, so pointer-specific variants of these
     * actions still match; all other actions are ignored here. The super call always runs, so
     * normal button click handling still happens.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                touched = true
                doUpdate()
            }

            MotionEvent.ACTION_UP -> {
                touched = false
                // The callback fires on release, not on press, and is skipped when disabled; the
                // grow-back animation still plays either way.
                if (isEnabled) {
                    onScreenshotListener?.invoke()
                }
                doUpdate()
            }

            MotionEvent.ACTION_CANCEL -> {
                touched = false
                doUpdate()
            }

            else -> {}
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        // make the entire canvas transparent
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // draw outer circle (the 'boarder' of the button)
        val outerCircleDiameter: Float =
            (if (height < width) height else width).toFloat()
        val cy = (height / 2).toFloat()
        val cx = (width / 2).toFloat()
        // A 200x150 view gives diameter 150, centre (100,75) and ring radius 75-14=61. The inner
        // disc radius is then (61-14)*innerSizePct, which is 47 when idle and about 40 at 0.85.
        val adjustedRadius = (outerCircleDiameter / 2) - OUTER_STROKE_WIDTH
        canvas.drawCircle(cx, cy, adjustedRadius, outerPaint)

        // draw a filled circle inside of the outer circle
        canvas.drawCircle(
            cx, cy,
            (adjustedRadius - OUTER_STROKE_WIDTH) * innerSizePct,
            insidePaint
        )
    }

    private fun init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            clipToOutline = false
        }

        innerPhotoColor = Color.WHITE
        setOutsideColor(Color.WHITE)
        setInsideColor(innerPhotoColor)
    }

    /**
     * Each call builds and starts a fresh 300 ms animator from a fixed start value, so the first
     * frame sets the disc to 1 or 0.85 rather than continuing from its current size.
     */
    private fun doUpdate() {
        setInsideColor(innerPhotoColor)

        val valueAnimator: ValueAnimator = if (touched) {
            ValueAnimator.ofFloat(SIZE_INITIAL, SIZE_SHRUNK)
        } else {
            ValueAnimator.ofFloat(SIZE_SHRUNK, SIZE_INITIAL)
        }
        valueAnimator.setDuration(ANIMATION_DURATION)
        valueAnimator.addUpdateListener { animation: ValueAnimator ->
            val animatedValue = animation.animatedValue as Float
            innerSizePct = animatedValue
            invalidate()
        }
        valueAnimator.start()
    }

    /**
     * Only one listener is held; a later call replaces the earlier one.
     */
    fun setScreenshotListener(callback: () -> Unit) {
        onScreenshotListener = callback
    }

    private fun setOutsideColor(value: Int) {
        outerPaint.isAntiAlias = true
        outerPaint.color = value
        outerPaint.strokeWidth = OUTER_STROKE_WIDTH
        outerPaint.style = Paint.Style.STROKE
        invalidate()
    }

    private fun setInsideColor(value: Int) {
        insidePaint.isAntiAlias = true
        insidePaint.color = value
        insidePaint.style = Paint.Style.FILL_AND_STROKE
        invalidate()
    }
}
