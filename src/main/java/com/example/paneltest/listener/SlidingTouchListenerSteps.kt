package com.example.paneltest.listener

import kotlinx.coroutines.delay

/** Time given to the layout pass that changed the screen size before the panel is placed anew. */
private const val TREE_CHANGE_DELAY_MS = 100L

/**
 * Settles a panel released between collapsed and expanded. A tap toggles it by its height at
 * DOWN; a drag opens it once its height reaches the expanded offset and closes it otherwise.
 */
internal fun checkPanelStateBody(isClicked: Boolean, height: Int, listener: SlidingTouchListener) {
    val open = if (isClicked) height <= listener.collapsedHeight else height >= listener.getExpandedOffset()
    if (open) listener.callOpenPanel() else listener.callClosePanel()
}

/**
 * Runs after the screen size or orientation changed: the panel is put at the collapsed position
 * for the new size at once, without animation. Cancelled when a newer change comes in.
 */
internal suspend fun observeTreeChange(listener: SlidingTouchListener) {
    delay(TREE_CHANGE_DELAY_MS)
    listener.callClosePanel(isTreeObserver = true)
}

/**
 * End of closing the panel without animation: the sliding view snaps to its collapsed Y and the
 * content is hidden and no longer takes taps.
 */
internal fun animatePanelDownEnd(isTreeObserver: Boolean, listener: SlidingTouchListener, defaultSlidingViewY: Int) {
    with(listener.binding) {
        slidingView.y = defaultSlidingViewY.toFloat()
        // After a size change the sliding view itself is laid out again for the new size.
        if (isTreeObserver) slidingView.requestLayout()
        panelContent.isClickable = false
        panelContent.alpha = 0f
        panelContent.requestLayout()
    }
    listener.panelHeightListener?.invoke(0)
}
