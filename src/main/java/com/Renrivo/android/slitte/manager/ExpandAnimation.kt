/*
 * Grows a view's height from zero toward targetHeight, but on the final frame sets it to the
 * menu_item_height_normal dimension rather than targetHeight.
 */
package com.Renrivo.android.slitte.manager

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation

import com.Renrivo.android.slitte.R

class ExpandAnimation(
private val v: View,
private val targetHeight: Int): Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val height = if (interpolatedTime == 1f) {
            TabManager.context.resources.getDimensionPixelSize(R.dimen.menu_item_height_normal)
        } else {
            (targetHeight * interpolatedTime).toInt()
        }
        v.layoutParams.height = height
        v.requestLayout()
    }

    override fun willChangeBounds(): Boolean {
        return true
    }
}
