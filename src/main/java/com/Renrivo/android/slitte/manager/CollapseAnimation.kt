/*
 * Shrinks a RelativeLayout from its starting height to zero over the animation and sets it to GONE
 * on the final frame instead of applying a zero height.
 */
package com.Renrivo.android.slitte.manager

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.RelativeLayout

class CollapseAnimation(
private val itemLinearLayout: RelativeLayout,
private val initialHeight: Int): Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        if (interpolatedTime == 1f) {
            itemLinearLayout.visibility = View.GONE
        } else {
            itemLinearLayout.visibility = View.VISIBLE
            // Height drops linearly with interpolatedTime: with initialHeight 200 at time 0.25
            // this is 200 - 50 = 150 pixels.
            itemLinearLayout.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
            itemLinearLayout.requestLayout()
        }
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
