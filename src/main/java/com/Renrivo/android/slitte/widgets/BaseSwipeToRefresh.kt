package com.Renrivo.android.slitte.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.slitte.data.model.Tab

/**
 * A pull-to-refresh layout around one view that it creates itself ([refreshView]); subclasses
 * say how the view is built from the parts they are given.
 */
abstract class BaseSwipeToRefresh<T : View, RL, PB, FAB, CB> : SwipeRefreshLayout {

    val refreshView: T

    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        refreshView = if (attrs == null) createRefreshableView(context) else createRefreshableView(context, attrs)
        addRefreshView()
    }

    constructor(context: Context, rlLoadingContainer: RL, progressbar: PB, fabButton: FAB, callBridge: CB, tab: Tab?) : super(context) {
        refreshView = createRefreshableView(context, rlLoadingContainer, progressbar, fabButton, callBridge, tab)
        addRefreshView()
    }

    private fun addRefreshView() {
        addView(refreshView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    protected abstract fun createRefreshableView(context: Context): T

    protected abstract fun createRefreshableView(context: Context, rlLoadingContainer: RL, tab: Tab?): T

    protected abstract fun createRefreshableView(
        context: Context, rlLoadingContainer: RL, progressbar: PB, fabButton: FAB, callBridge: CB, tab: Tab?
    ): T

    protected abstract fun createRefreshableView(context: Context, attrs: AttributeSet?): T
}
