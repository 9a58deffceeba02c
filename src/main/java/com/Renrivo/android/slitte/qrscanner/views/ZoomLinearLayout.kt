/*
 * Zooms the layout's single child by animating its scaleX and scaleY toward a requested zoom.
 * scale() checks the target against the 1 to 10 range, stores it at once, then a 500 ms
 * ValueAnimator feeds each in-between value to applyScale.
 */
package com.Renrivo.android.slitte.qrscanner.views

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class ZoomLinearLayout: LinearLayout {
    companion object {
        private val TAG = ZoomLinearLayout::class.java.name
        private const val MIN_ZOOM = 1f
        private const val MAX_ZOOM = 10f
    }

    private var scale: Float = MIN_ZOOM
    /**
     * Null unless there is exactly one child, so with zero or several children applyScale does
     * nothing.
     */
    private val child: View?
        get() {
            if (childCount == 1) {
                return getChildAt(0)
            }
            return null
        }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context?, attrs: AttributeSet?, defStyle: Int
    ) : super(context, attrs, defStyle) { init() }

    fun init() {
        if (childCount == 1) {
            applyScale(scale)
        }
    }

    /**
     * A value outside 1 to 10, such as 12, returns false and leaves the zoom unchanged; the
     * current value returns true with no animation.
     */
    fun scale(newScale: Float): Boolean {
        if (!(MIN_ZOOM <= newScale && newScale <= MAX_ZOOM)) {
            return false
        }
        if (newScale == scale) {
            return true
        }

        val oldScale = scale
        // The target is stored before the animation finishes, so a second call mid-animation
        // animates from this target rather than from the value shown on screen.
        scale = newScale

        val va = ValueAnimator.ofFloat(oldScale, scale)
        va.setDuration(500)
        va.addUpdateListener {
            applyScale(it.animatedValue as Float)
        }
        va.start()

        return true
    }

    private fun applyScale(scale: Float) {
        child?.apply {
            scaleX = scale
            scaleY = scale
        }
    }
}
