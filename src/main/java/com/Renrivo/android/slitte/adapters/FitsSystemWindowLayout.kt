/*
 * Lays out children as a ConstraintLayout and, when the view is set to fit system windows, takes
 * over window insets itself. Each inset pass stores the latest insets, decides whether a status
 * bar strip is needed, posts the bottom inset on the event bus and consumes the insets. onDraw
 * then paints the status bar drawable across the top inset height. The drawable starts as the
 * theme's colorPrimaryDark and can be replaced by the three setters, each of which triggers a
 * redraw.
 */
package com.Renrivo.android.slitte.adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.utils.events.EventBus

class FitsSystemWindowLayout : ConstraintLayout {

    /**
     * True only while the latest insets have a positive top inset; onDraw paints nothing while it
     * is false.
     */
    private var mDrawStatusBarBackground = false
    var statusBarBackgroundDrawable: Drawable? = null
        get() = field
        private set
    /**
     * Latest insets from the listener; null until the first inset pass, and onDraw skips the strip
     * while it is null.
     */
    private var mLastInsets: WindowInsetsCompat? = null

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        //inset the top system windows
        if (ViewCompat.getFitsSystemWindows(this)) {
            // Runs on every inset pass. The insets are kept for the status bar background, and the
            // bottom inset is posted as the keyboard height. System window insets are then
            // consumed so child views do not pad themselves again.
            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                mLastInsets = insets
                mDrawStatusBarBackground = insets.systemWindowInsetTop > 0
                // A ViewGroup skips onDraw unless drawing is enabled, so drawing is switched on
                // when a strip or a background must be painted; with a zero top inset and no
                // background, onDraw is skipped.
                setWillNotDraw(!mDrawStatusBarBackground && background == null)
                EventBus.getInstance().post(OnShowKeyboardEvent(insets.systemWindowInsetBottom))
                insets.consumeSystemWindowInsets()
            }
            if (!SlitteApp.isChaynsApp()) {
                // The `and inv()` part leaves LAYOUT_STABLE with the FULLSCREEN bit cleared, so
                // content is laid out under the status bar while the bar stays visible.
                systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or (View.SYSTEM_UI_FLAG_LAYOUT_STABLE and View.SYSTEM_UI_FLAG_FULLSCREEN.inv())
            }

            //use theme's primary color as status bar color
            val a = context.obtainStyledAttributes(intArrayOf(R.attr.colorPrimaryDark))
            try {
                // Index 0 is the only attribute requested; the result is null if the theme does
                // not define it, and onDraw then draws no strip.
                statusBarBackgroundDrawable = a.getDrawable(0)
            } finally {
                // Recycled in finally so the TypedArray is released even if reading the drawable
                // throws.
                a.recycle()
            }
        } else {
            statusBarBackgroundDrawable = null
        }
    }

    fun setStatusBarBackground(bg: Drawable?) {
        statusBarBackgroundDrawable = bg
        invalidate()
    }

    /**
     * A resId of 0 clears the drawable instead of looking up a resource.
     */
    fun setStatusBarBackground(resId: Int) {
        statusBarBackgroundDrawable = if (resId != 0) ContextCompat.getDrawable(context, resId) else null
        invalidate()
    }

    fun setStatusBarBackgroundColor(color: Int) {
        statusBarBackgroundDrawable = ColorDrawable(color)
        invalidate()
    }

    /**
     * Runs before the children are dispatched, so children draw over the strip.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (mDrawStatusBarBackground && statusBarBackgroundDrawable != null) {
            val inset = mLastInsets
            if (inset != null) {
                val inset2 = mLastInsets?.systemWindowInsetTop
                val inset3 = inset2 ?: return
                if (inset3 > 0) {
                    // The strip spans the full width and the top inset, e.g. width 1080 and top
                    // inset 63 give the bounds (0, 0, 1080, 63).
                    statusBarBackgroundDrawable?.setBounds(0, 0, width, inset3)
                    statusBarBackgroundDrawable?.draw(canvas)
                }
            }
        }
    }
}
