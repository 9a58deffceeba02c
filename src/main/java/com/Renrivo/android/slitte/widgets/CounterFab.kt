package com.Renrivo.android.slitte.widgets

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton

/** The floating action button a page can show (UPDATE_FLOATING_ACTION_BUTTON), with a text and a badge. */
class CounterFab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ExtendedFloatingActionButton(context, attrs) {

    /** Drawn in a small circle at the top right; null or empty hides it. */
    var badge: String? = null
        set(value) {
            field = value
            invalidate()
        }

    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.RED }
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 10 * resources.displayMetrics.scaledDensity
    }

    /** Shows the button after [delayMs] at [position] (0 right, 1 center, 2 left). */
    fun show(label: String?, backgroundColor: Int?, textColor: Int?, position: Int, badge: String?, delayMs: Long) {
        text = label ?: ""
        backgroundColor?.let { backgroundTintList = ColorStateList.valueOf(it) }
        textColor?.let { setTextColor(it) }
        this.badge = badge
        val gravity = when (position) {
            1 -> Gravity.CENTER_HORIZONTAL
            2 -> Gravity.START
            else -> Gravity.END
        }
        when (val params = layoutParams) {
            is FrameLayout.LayoutParams -> params.gravity = gravity or Gravity.BOTTOM
            is RelativeLayout.LayoutParams -> {
                params.removeRule(RelativeLayout.ALIGN_PARENT_END)
                params.removeRule(RelativeLayout.ALIGN_PARENT_START)
                params.removeRule(RelativeLayout.CENTER_HORIZONTAL)
                params.addRule(
                    when (position) {
                        1 -> RelativeLayout.CENTER_HORIZONTAL
                        2 -> RelativeLayout.ALIGN_PARENT_START
                        else -> RelativeLayout.ALIGN_PARENT_END
                    }
                )
            }
        }
        requestLayout()
        postDelayed({ show() }, delayMs)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = badge
        if (text.isNullOrEmpty()) return
        val radius = badgeTextPaint.textSize
        val cx = width - radius
        canvas.drawCircle(cx, radius, radius, badgePaint)
        canvas.drawText(text, cx, radius - (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2, badgeTextPaint)
    }
}
