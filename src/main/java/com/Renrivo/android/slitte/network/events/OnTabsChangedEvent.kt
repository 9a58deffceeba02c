package com.Renrivo.android.slitte.network.events

/**
 * Posted when the tapps were (re)loaded. An only-left-menu change reselects the previous tab;
 * isForceCloseDrawer closes the menu drawer on the reselect.
 */
class OnTabsChangedEvent(val isOnlyLeftMenuChange: Boolean, val isForceCloseDrawer: Boolean)
