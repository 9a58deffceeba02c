/*
 * A pull-to-refresh container around a ChaynsWebView, built through the createRefreshableView
 * overloads. The overloads that take a tab hand this view to the web view as its ICallback, so the
 * web view can end the spinner through callback(). A pull runs onRefresh, which reloads the tab
 * kept in the web view's tag without the cache. restoreState puts back saved web view state and
 * that tag, so later refreshes can find the tab again.
 */
package com.Renrivo.android.slitte.web

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.webkit.WebSettings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.web.IChaynsWebView.CallBridge
import com.Renrivo.android.slitte.widgets.BaseSwipeToRefresh
import com.Renrivo.android.slitte.widgets.CounterFab

/**
 * Creates a swipe to refresh view wrapping the actual webview
 */
class ChaynsSwipeToRefreshWebView : BaseSwipeToRefresh<ChaynsWebView, RelativeLayout?, ProgressBar?, CounterFab?, CallBridge?>, OnRefreshListener, ICallback {
    /**
     * The loading container given to the second constructor; it is null when the view is built
     * from attributes, so each use checks for null.
     */
    private var rlTappPlaceholderContainer: View? = null
    private val itvTappImage: ImageView? by lazy {
        this.findViewById<ImageView>(R.id.itvTappImage)
    }

    val refreshableViewEnabled: Boolean
        get() = isEnabled

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs)
    /**
     * Only this constructor registers this view as its own refresh listener.
     */
    constructor(context: Context, rlLoadingContainer: RelativeLayout?, progressbar: ProgressBar? = null, fabButton: CounterFab? = null, callBridge: CallBridge? = null, tab: Tab? = null) : super(context, rlLoadingContainer, progressbar, fabButton, callBridge, tab) {
        rlTappPlaceholderContainer = rlLoadingContainer
        setOnRefreshListener(this)
    }

    override fun createRefreshableView(context: Context): ChaynsWebView {
        return ChaynsWebView(context)
    }

    override fun createRefreshableView(context: Context, rlLoadingContainer: RelativeLayout?, tab: Tab?): ChaynsWebView {
        // Passing this as the callback lets the web view stop the refresh indicator by calling
        // callback().
        return ChaynsWebView(context, rlLoadingContainer, null, null, this, tab, null)
    }

    override fun createRefreshableView(
        context: Context, rlLoadingContainer: RelativeLayout?, progressbar: ProgressBar?,
        fabButton: CounterFab?, callBridge: CallBridge?, tab: Tab?
    ): ChaynsWebView {
        return ChaynsWebView(context, rlLoadingContainer, progressbar, fabButton, this, tab, callBridge)
    }

    override fun createRefreshableView(context: Context, attrs: AttributeSet?): ChaynsWebView {
        return ChaynsWebView(context, attrs)
    }

    override fun onRefresh() {
        if (SlitteApp.isWebViewWithKnownCachingIssues)
            SlitteApp.clearCache()

        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer!!.visibility = View.VISIBLE
        }
        if (SlitteApp.isChaynsApp && refreshView.tag is Tab && refreshView.tag != null) {
            // show the tapp image placeholder while the tab reloads
            itvTappImage?.visibility = View.VISIBLE
        }
        // The web view reloads only when its tag holds a Tab; otherwise onRefresh just starts the
        // spinner.
        if (refreshView.tag is Tab && refreshView.tag != null) {
            val tab = refreshView.tag as Tab
            refreshView.reset()
            val parent = refreshView.parent
            if (parent is NestedScrollView) {
                parent.removeAllViews()
                parent.addView(refreshView)
            }
            refreshView.setBackgroundColor(Color.TRANSPARENT)
            refreshView.chaynsWebView.startBleBeaconSearch(false, null, 0, null)
            // LOAD_NO_CACHE makes the reload fetch pages from the network instead of the cache.
            refreshView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            var sURL = tab.url
            // Outside the chayns app the page currently shown is reloaded, not the tab's start
            // URL, so a refresh after navigating inside a tab stays on that page.
            if (!SlitteApp.isChaynsApp) {
                sURL = refreshView.url
            }
            refreshView.loadUrl(sURL) { SlitteApp.removeTappURLParam(tab.tappID) }
        }
        // The spinner stays on until the web view calls callback().
        isRefreshing = true
    }

    override fun callback() {
        isRefreshing = false
    }

    fun disablePullToRefresh(_disablePullToRefresh: Boolean) {
        // The flag goes straight to isEnabled, so passing true turns pulling on.
        isEnabled = _disablePullToRefresh
    }

    fun restoreState(_bundle: Bundle) {
        refreshView.restoreState(_bundle)
        refreshView.visibility = View.VISIBLE
        refreshView.setRestoredState(true)
        // The Tab saved under "TAB_ARGS_PARCEL" becomes the tag that onRefresh checks; without
        // that entry the tag is null and later refreshes do not reload.
        val parcel = _bundle.getParcelable<Tab>("TAB_ARGS_PARCEL")
        refreshView.tag = parcel
        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer!!.visibility = View.GONE
        }
    }
}
