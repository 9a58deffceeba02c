/*
 * Rebuilds the activity's tabs after a tab change and makes sure a valid tab ends up selected. It
 * falls back to the first tab when the bottom bar is empty or the current tapp id is invalid. It
 * restores the previous tab for left-menu-only changes. Otherwise it posts a 200 ms UI task that
 * hides the wait cursor and reselects the current tab when the activity was started by the
 * notification splash intent.
 */
package com.Renrivo.android.slitte

import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent

internal fun postTabsChanged(tabGroups: List<TabGroup?>?, tabsChangedEvent: OnTabsChangedEvent?) {
    // Nothing happens without a live activity instance.
    val mainActivity = SlitteActivity.getInstance() ?: return

    var count = 0
    if (tabGroups != null) {
        count = tabGroups.size
    }

    // A null or empty tabGroups list leaves the current tabs untouched.
    if (count == 0) {
        return
    }

    //Richtigen Tab wieder auswählen
    val lastTappId = mainActivity.currentTabName
    mainActivity.loadTabs(false)

    // The bottom bar is checked in customBottomNavigationView for isChaynsApp and in
    // bottomNavigationView otherwise; an empty bar selects the first tapp.
    if (SlitteApp.isChaynsApp) {
        val count1: Int = mainActivity.customBottomNavigationView?.bottomTabs?.size ?: 0
        if (count1 <= 0) {
            mainActivity.onSelectTabEvent(
                OnSelectTapEvent(
                    SlitteApp.getFirstTappId(),
                    null,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    false
                )
            )
        }
    } else {
        if (mainActivity.bottomNavigationView.menu
                .size() <= 0
        ) {
            mainActivity.onSelectTabEvent(
                OnSelectTapEvent(
                    SlitteApp.getFirstTappId(),
                    null,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    false
                )
            )
        }
    }

    val currentTabId = TabManager.INSTANCE.currentTappId
    // For example, an id of 0 selects the first tapp, while -2 or the david3_tappid value keeps
    // the current selection. This can fire in addition to the empty-bar selection above.
    if (currentTabId <= 0 && currentTabId != -2) {
        val david3Resources = SlitteActivity.getInstance()?.resources
        val isDavid3 = david3Resources != null && currentTabId == david3Resources.getInteger(R.integer.david3_tappid)
        if (!(isDavid3)) {
            mainActivity.onSelectTabEvent(
                OnSelectTapEvent(
                    SlitteApp.getFirstTappId(),
                    null,
                    OnSelectTapEvent.TapEventType.FIRSTTAPP,
                    false
                )
            )
        }
    }
    // A left-menu-only change reselects the saved tab and skips the delayed step, so the wait
    // cursor is not hidden here.
    if (tabsChangedEvent != null && tabsChangedEvent.isOnlyLeftMenuChange) {
        mainActivity.onSelectTabEvent(
            OnSelectTapEvent(
                lastTappId,
                null,
                OnSelectTapEvent.TapEventType.UNKNOWN
            )
        )
        return
    }

    // If UIHandler is null, this block is never posted.
    SlitteActivity.UIHandler?.postDelayed({
        mainActivity.hideWaitCursor()

        // The wait cursor is hidden even when paused, but no tab is selected then.
        if (mainActivity.activityPaused) {
            return@postDelayed
        }

        if (mainActivity.intent?.action == "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION") {
            mainActivity.onSelectTabEvent(
                OnSelectTapEvent(
                    mainActivity.currentTabName,
                    null,
                    tabsChangedEvent != null && tabsChangedEvent.isForceCloseDrawer
                )
            )
        }
    }, 200)
}
