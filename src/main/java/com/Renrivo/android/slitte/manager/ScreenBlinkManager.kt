/*
 * Flashes the full-screen vBlinker overlay by chaining cycles of alpha fade-in and fade-out whose
 * timings are read in turn from an integer pattern. startScreenBlinker either force-stops the
 * blinker or, on the UI thread, stores the callback, sends it a started result and starts the
 * first cycle. When a cycle ends, the listener builds and starts the next one until the count runs
 * out. endAnimation then hides the view and sends a stopped result to the callback.
 * mBlinkPatternStack holds the pattern values not yet used and refills from mBlinkPattern when
 * empty, so a pattern need not be a multiple of four long.
 */
package com.Renrivo.android.slitte.manager

import android.graphics.Color
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator

import com.Renrivo.android.chayns.calls.data.BlinkerTouchResult
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.renrivo.javaLogger.Log

import java.util.ArrayList

class ScreenBlinkManager(slitteActivity: SlitteActivity) {

    companion object {
        private const val TAG = "ScreenBlinkManager"

        /**
         * 500 ms fade-in, 1 ms hold (zero is turned into 1 on dequeue), 500 ms fade-out and a 1 ms
         * pause.
         */
        private val DefaultBlinkPattern = arrayListOf(500, 0, 500, 0)
    }

    private var blinkerCallback: ((data: Any) -> Unit)? = null
    /**
     * Cycles left, including the one running. A value of zero or below at start means the blinker
     * runs until endAnimation.
     */
    private var mBlinkCount = 0
    private var mInfiniteBlink = false
    /**
     * Start offset of the next fade-in, taken from the previous cycle's pause value. It is reset
     * to 0 on start so the first cycle begins at once.
     */
    private var mBlinkInDelay = 0
    private val vBlinker: View = slitteActivity.findViewById(R.id.vBlinker)
    private var mBlinkPattern: ArrayList<Int> = arrayListOf()
    private var mBlinkPatternStack: ArrayList<Int> = arrayListOf()
    private var mBackgroundColor = Color.WHITE

    private val syncEnded = Object()
    private val syncBlinkerCallback = Object()

    /**
     * Applies the WHITE default until a start picks a color.
     */
    init {
        setBackgroundColor()
    }

    /**
     * With enabled false, only the callback is replaced before a forced end, so the new callback
     * receives the false result. Count 3 gives three cycles, and count 0 or less blinks without
     * end.
     */
    fun startScreenBlinker(enabled: Boolean, pattern: ArrayList<Int>?, count: Int, color: String?, callback: (data: Any) -> Unit) {
        if (!enabled) {
            synchronized(syncBlinkerCallback) {
                blinkerCallback = callback
            }

            SlitteActivity.runOnUI {
                try {
                    endAnimation(true)
                } catch (e: Exception) {
                    Log.e(TAG, e, "endAnimation failed")
                }
            }

            return
        }

        // An unparsable color string falls back to the theme-based default instead of failing the
        // call.
        mBlinkPattern = if (pattern.isNullOrEmpty()) DefaultBlinkPattern else pattern
        mBackgroundColor = if (color != null && color.isNotEmpty()) {
            try {
                Color.parseColor(color)
            } catch (e: Exception) {
                Log.w(TAG, "screenBlinking, color cannot be parsed, using default color")
                getDefaultBackgroundColor()
            }
        } else {
            getDefaultBackgroundColor()
        }

        // Copy so that consuming values never removes entries from mBlinkPattern, which may be the
        // caller's list or DefaultBlinkPattern.
        mBlinkPatternStack = ArrayList(mBlinkPattern)

        SlitteActivity.runOnUI {
            synchronized(syncBlinkerCallback) {
                blinkerCallback = callback
            }
            mBlinkInDelay = 0
            mBlinkCount = count
            mInfiniteBlink = count <= 0

            // A BlinkerTouchResult with true is sent at start, and endAnimation later sends one
            // with false.
            callback.invoke(BlinkerTouchResult(true, null))

            setBackgroundColor()
            vBlinker.visibility = View.VISIBLE
            // Raises the overlay above sibling views with lower z so the flash covers them.
            vBlinker.z = 101f

            updateBlinkAnimationTimes()

            // Clearing mEnded and starting the animation under the lock used by endAnimation keeps
            // an end from landing between the two steps.
            synchronized(syncEnded) {
                mEnded = false
                vBlinker.startAnimation(blinkAnimation)
            }
        }
    }

    /**
     * Picks a color that contrasts with the color mode: white in dark mode, black otherwise.
     */
    private fun getDefaultBackgroundColor() : Int {
        return if (ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK) {
            Color.WHITE
        } else {
            Color.BLACK
        }
    }

    private fun setBackgroundColor() {
        vBlinker.setBackgroundColor(mBackgroundColor)
    }

    private var blinkAnimation = AnimationSet(false)

    // The pattern is consumed as fade-in, hold, fade-out and pause before the next fade-in
    private fun updateBlinkAnimationTimes() {
        try {
            val timeToFadein = dequeueBlinkAnimationTime()
            val timeToHoldShown = dequeueBlinkAnimationTime()
            val timeToFadeout = dequeueBlinkAnimationTime()
            val timeTillNextIn = dequeueBlinkAnimationTime()

            // A fresh AnimationSet is built each cycle, and the listener is attached last.
            blinkAnimation = AnimationSet(false)

            val fadein = AlphaAnimation(0.0f, 1.0f).apply {
                startOffset = mBlinkInDelay.toLong()
                duration = timeToFadein.toLong()
                interpolator = DecelerateInterpolator()
            }
            blinkAnimation.addAnimation(fadein)

            val fadeout = AlphaAnimation(1f, 0f).apply {
                // With pattern 300, 200, 400, 100, the fade-in runs 0–300 ms, the fade-out runs
                // 500–900 ms, and the next fade-in is delayed by 100 ms.
                startOffset = fadein.getStartOffset() + fadein.duration + timeToHoldShown
                duration = timeToFadeout.toLong()
                interpolator = AccelerateInterpolator()
            }
            blinkAnimation.addAnimation(fadeout)

            // The pause is applied to the next cycle's fade-in, not to this one.
            mBlinkInDelay = timeTillNextIn

            blinkAnimation.setAnimationListener(mBlinkAnimationListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns 500 while no pattern has been set.
     */
    private fun dequeueBlinkAnimationTime(): Int  {
        if (mBlinkPattern.isEmpty()) {
            return 500
        }

        if (mBlinkPatternStack.isEmpty()) {
            mBlinkPatternStack = ArrayList(mBlinkPattern)
        }

        val animationTime = mBlinkPatternStack.removeAt(0)

        // Zero is mapped to 1 ms, so every step yields a positive duration or offset.
        return if (animationTime == 0) 1 else animationTime
    }

    private var mEnded = true

    val isAnimationActive: Boolean
        get() = !mEnded

    /**
     * Unless forced, this does nothing once ended. The listener is detached before clearAnimation
     * so a pending cycle end cannot start another cycle.
     */
    fun endAnimation(forced: Boolean) {
        if (mEnded && !forced) {
            return
        }

        try {
            synchronized(syncEnded) {
                mEnded = true
                mBlinkCount = 0
                mInfiniteBlink = false
                blinkAnimation.setAnimationListener(null)

                vBlinker.clearAnimation()
                vBlinker.visibility = View.GONE
            }

            synchronized(syncBlinkerCallback) {
                blinkerCallback?.let {
                    val result = BlinkerTouchResult(false, null)

                    try {
                        it.invoke(result)

                        // The callback is dropped only after a successful call; if it throws, it
                        // stays set for the next end.
                        blinkerCallback = null
                    } catch (e: Exception) {
                        Log.e(TAG, e, "failed to callback in endAnimation")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e, "failed to end blinker animation")
        }
    }

    private val mBlinkAnimationListener: Animation.AnimationListener = object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}
        override fun onAnimationEnd(animation: Animation) {
            try {
                blinkAnimation.reset()

                // With count 3, the first two ends lower it to 2 and then 1, and the third end
                // takes the else branch, which gives three cycles.
                if (mInfiniteBlink || mBlinkCount > 1) {
                    if (mBlinkCount > 1) {
                        mBlinkCount--
                    }

                    updateBlinkAnimationTimes()

                    vBlinker.startAnimation(blinkAnimation)
                } else {
                    // Not forced, so this returns early if an end has already happened.
                    endAnimation(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "error in onAnimationEnd")
            }
        }

        override fun onAnimationRepeat(animation: Animation) {}
    }
}
