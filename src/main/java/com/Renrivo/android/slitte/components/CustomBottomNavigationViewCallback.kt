package com.Renrivo.android.slitte.components

import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.utils.events.EventBus

/**
 * Click on a bottom navigation item: "more" opens the list of the other tapps, any other item
 * selects its tapp. In the main menu the more list is closed first.
 */
class CustomBottomNavigationViewCallback(
    private val mainMenu: Boolean,
    private val navigationView: CustomBottomNavigationView
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        val item = navigationView.menuItems?.firstOrNull { it.index == index } ?: return
        val activity = SlitteActivity.getInstance()
        if (item.isMoreItem) {
            activity?.showMoreTabsView()
            return
        }
        val tab = item.tab ?: return
        if (mainMenu) {
            activity?.hideMoreTabsView()
        }
        EventBus.getInstance().post(OnSelectTapEvent(true, tab.tappID, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }
}
