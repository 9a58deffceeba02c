/*
 * Reports display rotation, window size, usable size, real size and density. On API 30 and up it
 * uses WindowMetrics and the configuration; below that it uses the deprecated Display calls.
 * Display-based queries go through getDisplay, or through defaultMetrics, which itself calls
 * getDisplay. getDisplay reads defaultDisplay from the current context. If that throws
 * UnsupportedOperationException, the context is replaced with an activity instance and the read is
 * tried once more.
 */
package com.Renrivo.android.helpers

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import android.view.WindowInsets
import android.view.WindowManager
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log

class DisplayHelper(context: Context) {
    private var _context: Context? = null
    private var context: Context
        get() {
            // Without a stored context, a logged-out user in a chayns app gets
            // StartLoginActivity.instance, otherwise SlitteActivity.instance; the !! throws if the
            // chosen instance is null.
            return _context ?: if (!LoginManager.instance.isLoggedIn && SlitteApp.isChaynsApp()) StartLoginActivity.instance ?: SlitteActivity.instance!! else SlitteActivity.instance!!
        }
        set(value) {
            _context = value
        }

    /**
     * Being lazy, this binds to whichever context is current at first use, and a later context
     * swap in getDisplay does not change it.
     */
    private val windowManager: WindowManager by lazy {
        this.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    init {
        this.context = context
    }

    /**
     * A second UnsupportedOperationException on the retry is not caught and reaches the caller.
     */
    private fun getDisplay(): Display = try {
        defaultDisplay
    } catch (e: UnsupportedOperationException) {
        Log.e(TAG, e, "wrong context")
        if (!LoginManager.instance.isLoggedIn && SlitteApp.isChaynsApp()) {
            // If StartLoginActivity.instance is null, the context stays as it was, so the retry
            // uses the same context again.
            StartLoginActivity.instance?.let { this.context = it }
        } else {
            this.context = SlitteActivity.instance!!
        }
        defaultDisplay
    }

    /**
     * ROTATION_0 and ROTATION_180 count as portrait, so 90 or 270 gives true; this goes by
     * rotation from the natural orientation, not by comparing width with height.
     */
    val isLandScape: Boolean
        get() = !PORTRAIT_VALUES.contains(getDisplay().rotation)

    val rotation: Int
        get() = getDisplay().rotation

    /**
     * On API 30 and up this is the full current window bounds; below that it is the width and
     * height from Display.getMetrics.
     */
    val dimensions: Dimensions
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = windowManager.currentWindowMetrics
                val windowArea = metrics.bounds
                Dimensions(windowArea.width(), windowArea.height())
            } else {
                val metrics = defaultMetrics
                Dimensions(metrics.widthPixels, metrics.heightPixels)
            }
        }

    val dpi: PixelDensity
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // densityDpi is a single value, so both axes get it, while older versions report
                // separate xdpi and ydpi.
                val densityDpi = context.resources.configuration.densityDpi.toFloat()
                PixelDensity(densityDpi, densityDpi)
            } else {
                val metrics = defaultMetrics
                PixelDensity(metrics.xdpi, metrics.ydpi)
            }
        }

    val size: Point
        get() {
            val point = Point()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val metrics = windowManager.currentWindowMetrics
                val insets = metrics.windowInsets
                    .getInsetsIgnoringVisibility(
                        WindowInsets.Type.navigationBars() or
                                WindowInsets.Type.displayCutout()
                    )
                // Insets are counted even when the bars are hidden. Example: bounds of 1080x2400
                // with a 48 px top cutout and a 126 px bottom navigation bar give 1080x2226.
                val insetsWidth = insets.right + insets.left
                val insetsHeight = insets.top + insets.bottom

                val windowBounds = metrics.bounds

                point.x = windowBounds.width() - insetsWidth
                point.y = windowBounds.height() - insetsHeight
            } else {
                val display = getDisplay()
                @Suppress("DEPRECATION")
                display.getSize(point)
            }
            return point
        }

    /**
     * Uses the deprecated getRealSize on every API level, so it always goes through getDisplay.
     */
    val realSize: Point
        get() {
            val point = Point()
            val display = getDisplay()
            @Suppress("DEPRECATION")
            display.getRealSize(point)
            return point
        }

    private val defaultDisplay: Display
        get() {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // Context.getDisplay throws UnsupportedOperationException for a context not tied
                // to a display, which getDisplay catches.
                context.display!!
            else {
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay
            }
        }

    private val defaultMetrics: DisplayMetrics
        get() {
            val metrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            getDisplay().getMetrics(metrics)
            return metrics
        }

    data class PixelDensity(val xdpi: Float, val ydpi: Float)

    data class Dimensions(val width: Int, val height: Int)

    companion object {
        private val TAG = DisplayHelper::class.java.name
        private val PORTRAIT_VALUES = intArrayOf(Surface.ROTATION_0, Surface.ROTATION_180)
    }
}
