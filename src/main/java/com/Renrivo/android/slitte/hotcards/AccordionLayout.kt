package com.Renrivo.android.slitte.hotcards

import android.animation.LayoutTransition
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/**
 * The hot cards above the tapps: one ExpandableView per card, at most one open. While a card is
 * open an overlay darkens the content below; clicking it closes the card.
 */
class AccordionLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    internal var cardsLayout: LinearLayout? = LinearLayout(context).apply { orientation = VERTICAL }
    internal var overlayView: View? = View(context).apply {
        setBackgroundColor(0x66000000)
        visibility = View.GONE
    }
    internal val dummyView: View = View(context).apply { visibility = View.GONE }
    internal val cardLayoutTransition = LayoutTransition()
    internal val clearTransitionTimer = 500L

    private val cards = ArrayList<ExpandableView>()

    init {
        orientation = VERTICAL
        addView(cardsLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(dummyView, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        overlayView?.setOnClickListener { collapseAllCards() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The overlay covers the whole screen below the cards, so it goes to the parent.
        val parent = parent as? android.view.ViewGroup ?: return
        if (overlayView?.parent == null) {
            parent.addView(overlayView, parent.indexOfChild(this), FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
    }

    val cardCount: Int get() = cards.size

    fun getCard(reservationId: String): ExpandableView? = cards.firstOrNull { it.getReservationId() == reservationId }

    /** Adds a card, or replaces the one with the same reservation. */
    fun addCard(card: ExpandableView, animate: Boolean) {
        getCard(card.getReservationId())?.let { old -> removeHotCard(Ref.ObjectRef<ExpandableView>().apply { element = old }, animate) }
        card.inflate()
        card.onClick = { onExpandableViewClicked(it) }
        if (animate) cardsLayout?.layoutTransition = cardLayoutTransition
        cards.add(card)
        cardsLayout?.addView(card, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        card.onExpandableViewAdded(card)
    }

    fun removeCard(reservationId: String, animate: Boolean) {
        val card = Ref.ObjectRef<ExpandableView>()
        card.element = getCard(reservationId) ?: return
        removeHotCard(card, animate)
    }

    internal fun removeCustomView(cardView: ExpandableView) {
        cards.remove(cardView)
        cardView.removeFrom(cardsLayout)
        if (cards.none { it.isExpandedOrAnimated }) dummyView.visibility = View.GONE
    }

    internal fun toggleOverlay(show: Boolean) {
        overlayView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun onExpandableViewClicked(card: ExpandableView) {
        val isAnyCardExpanded = cards.any { it.isExpandedOrAnimated }
        if (card.isExpandedOrAnimated) {
            collapseAllCards()
            return
        }
        onExpandableViewClickedCards(isAnyCardExpanded)
        cards.filter { it !== card }.forEach { it.collapse(true) }
        card.expand()
        toggleOverlay(show = true)
    }

    fun collapseAllCards() {
        cards.forEach { it.collapse(true) }
        dummyView.visibility = View.GONE
        toggleOverlay(show = false)
    }

    /** Shows or hides the cards (not while a tapp that covers them is shown). */
    fun changeVisibility(visibility: Int) {
        if (visibility != View.VISIBLE) collapseAllCards()
        this.visibility = if (cards.isEmpty()) View.GONE else visibility
    }
}
