package com.Renrivo.android.slitte.hotcards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.Renrivo.android.slitte.R

/**
 * A hot card in the AccordionLayout: a clickable header and an expandable part that opens to
 * endValue pixels. Subclasses name their layout and views and fill them in onExpandableViewAdded.
 */
abstract class ExpandableView(context: Context) : LinearLayout(context) {

    abstract fun getLayoutResId(): Int
    abstract fun getRootViewId(): Int
    abstract fun getExpandableViewId(): Int
    abstract fun getClickableViewId(): Int
    abstract fun getReservationId(): String
    abstract fun getColorMode(): Int
    abstract fun setHotCard(card: HotCard)
    abstract fun getHotCard(): HotCard?
    abstract fun onExpandableViewAdded(view: ExpandableView)

    /** Height of the open card's expandable part. */
    var endValue = 0

    /** Opens the card once its content is loaded, even if nobody clicked it. */
    var forceExpand = false

    /** Null while loading, then whether the card's page loaded. */
    var loadStatus: Boolean? = null

    private var lastCard = false

    val isLastCard: Boolean
        get() = lastCard

    private var expandedOrAnimated = false

    @get:JvmName("expandedOrAnimatedProperty")
    val isExpandedOrAnimated: Boolean
        get() = expandedOrAnimated

    fun isExpandedOrAnimated(): Boolean = expandedOrAnimated

    /** Called with this card when its header is clicked. */
    var onClick: ((ExpandableView) -> Unit)? = null

    private var inflated = false
    private val expandable: View? get() = findViewById(getExpandableViewId())

    fun setLastCard(lastCard: Boolean) {
        this.lastCard = lastCard
    }

    fun setClickableViewColor(color: Int) {
        inflate()
        findViewById<View>(getClickableViewId())?.setBackgroundColor(color)
    }

    fun setExpandableViewColor(color: Int) {
        inflate()
        expandable?.setBackgroundColor(color)
    }

    fun setTitleTextColor(color: Int) {
        inflate()
        findViewById<TextView>(R.id.tvCardTitle)?.setTextColor(color)
    }

    /** Inflates the card's layout once; AccordionLayout calls it when the card is added. */
    fun inflate() {
        if (inflated) return
        inflated = true
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(getLayoutResId(), this, true)
        expandable?.visibility = View.GONE
        findViewById<View>(getClickableViewId())?.setOnClickListener { onClick?.invoke(this) }
    }

    fun expand() {
        val view = expandable ?: return
        expandedOrAnimated = true
        view.visibility = View.VISIBLE
        if (endValue > 0) {
            view.layoutParams = view.layoutParams.apply { height = endValue }
        }
    }

    fun collapse(animate: Boolean) {
        expandedOrAnimated = false
        expandable?.visibility = View.GONE
    }

    /** While the card's page loads, its header is dimmed. */
    fun setWebViewLoading(loading: Boolean) {
        findViewById<View>(getClickableViewId())?.alpha = if (loading) 0.6f else 1f
    }

    /** A card whose page has not reported back after the first second is reloaded once. */
    fun checkCardLoaded(webView: WebView) {
        if (loadStatus == null && webView.url != null) {
            webView.reload()
        }
    }

    internal fun removeFrom(parent: ViewGroup?) {
        parent?.removeView(this)
    }
}
