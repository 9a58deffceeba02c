/*
 * Updates the drag icon of a SlidingUpPanelLayout: sets its drawable, applies or clears a multiply
 * colour filter, optionally keeps that filter, then shrinks the icon by the offset.
 */
package com.Renrivo.android.slitte.scanner.views

import android.graphics.PorterDuff
import android.view.ViewGroup

internal fun SlidingUpPanelLayout.applyDragViewIcon(
    drawableResource: Int?,
    color: Int?,
    saveColor: Boolean,
    offset: Int?,
    spacing: Int
) {
    if (drawableResource != null) binding.roundImage.setImageResource(drawableResource)
    if (color != null) binding.roundImage.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
    else binding.roundImage.clearColorFilter()
    if (saveColor) currentDraggingIconColorFilter = binding.roundImage.colorFilter
    (binding.roundImage.layoutParams as? ViewGroup.MarginLayoutParams)?.doOnImageSizeChanged(
        draggingIconHeight,
        offset,
        spacing
    )
}

/**
 * Example: icon height 40, offset 8, spacing 2 gives a 32 by 32 icon with bottom margin 2; a null
 * offset changes nothing.
 */
private fun ViewGroup.MarginLayoutParams.doOnImageSizeChanged(draggingIconHeight: Int, offset: Int?, spacing: Int) {
    if (offset == null) return
    width = draggingIconHeight - offset
    height = draggingIconHeight - offset
    bottomMargin = if (offset != 0) offset.div(2).minus(spacing) else 0
}
