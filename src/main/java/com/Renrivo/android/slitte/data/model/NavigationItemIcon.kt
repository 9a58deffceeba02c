package com.Renrivo.android.slitte.data.model

/**
 * The icon of a navigation menu item, as the navigation items carry it (icon name or image).
 */
data class NavigationItemIcon(var value: String? = null)
