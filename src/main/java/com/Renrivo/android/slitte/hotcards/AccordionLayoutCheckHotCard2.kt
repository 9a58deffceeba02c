/*
 * Removes a card from the accordion. It first hides the overlay if that card is expanded or
 * mid-animation, and animates the removal only when asked. After clearTransitionTimer it clears
 * the layout transition unless the transition is still running.
 */
package com.Renrivo.android.slitte.hotcards

import android.os.Handler
import android.os.Looper
import android.view.View

import kotlin.jvm.internal.Ref

internal fun AccordionLayout.checkHotCard2(cardView: Ref.ObjectRef<ExpandableView>, animate: Boolean) {
    (cardView.element)?.let { cardView ->
        if (cardView.isExpandedOrAnimated()) {
            overlayView?.let { overlayView ->
                if (overlayView.visibility == View.VISIBLE) {
                    toggleOverlay(show = false)
                }
            }
        }
    }
    if (animate) {
        cardsLayout?.layoutTransition = cardLayoutTransition
    }
    // The reference must hold a view: the null check above only guards the overlay step, and an
    // empty reference throws here.
    removeCustomView(cardView = cardView.element!!)

    // Reset transition mode to default
    Handler(Looper.getMainLooper()).postDelayed({
        cardsLayout?.let { cardsLayout ->
            val transition = cardsLayout.layoutTransition
            if (transition == null || !transition.isRunning) {
                cardsLayout.layoutTransition = null
            }
        }
    }, clearTransitionTimer)
}
