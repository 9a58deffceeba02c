/*
 * Prepares the cards layout when an expandable card is clicked. It installs the card transition,
 * forces vertical orientation, shows dummyView when no card is expanded yet, removes padding, and
 * schedules the transition to be dropped after clearTransitionTimer.
 */
package com.Renrivo.android.slitte.hotcards

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout

internal fun AccordionLayout.onExpandableViewClickedCards(isAnyCardExpanded: Boolean) {
    cardsLayout?.layoutTransition = cardLayoutTransition
    cardsLayout?.orientation = LinearLayout.VERTICAL
    if (!isAnyCardExpanded) {
        dummyView.visibility = View.VISIBLE
    }

    // Reset transition mode to default
    Handler(Looper.getMainLooper()).postDelayed({
        cardsLayout?.let { cardsLayout ->
            val transition = cardsLayout.layoutTransition
            if (transition == null || !transition.isRunning) {
                cardsLayout.layoutTransition = null
            }
        }
    }, clearTransitionTimer)

    cardsLayout?.setPadding(0, 0, 0, 0)
}
