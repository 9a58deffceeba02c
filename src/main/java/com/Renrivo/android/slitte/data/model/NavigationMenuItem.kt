/*
 * Models one navigation menu entry with mutable, nullable fields and an optional list of child
 * entries, so menus can nest. The nested Builder gathers values through chained setters, and
 * build() turns its current values into a new entry.
 */
package com.Renrivo.android.slitte.data.model

import com.Renrivo.android.slitte.NavigationItem

/**
 * Menüpunkt, der zur Navigation verwendet wird
 */
class NavigationMenuItem(
    var id: Int?,
    var showName: String?,
    var menuName: String?,
    var icon: NavigationItemIcon?,
    var url: String?,
    var type: NavigationItem.NavigationItemType?,
    var children: ArrayList<NavigationMenuItem>?,
    var isHidden: Boolean = false
) {

    /**
     * Every field defaults to null, or to false for isHidden, so a setter that is never called
     * leaves that default in the built item.
     */
    data class Builder(
        var id: Int? = null,
        var showName: String? = null,
        var menuName: String? = null,
        var icon: NavigationItemIcon? = null,
        var url: String? = null,
        var type: NavigationItem.NavigationItemType? = null,
        var children: ArrayList<NavigationMenuItem>? = null,
        var isHidden: Boolean = false
    ) {

        fun id(id: Int?) = apply { this.id = id }
        fun showName(showName: String?) = apply { this.showName = showName }
        fun menuName(menuName: String?) = apply { this.menuName = menuName }
        fun icon(icon: NavigationItemIcon?) = apply { this.icon = icon }
        fun url(url: String?) = apply { this.url = url }
        fun type(type: NavigationItem.NavigationItemType?) = apply { this.type = type }
        fun children(children: ArrayList<NavigationMenuItem>?) = apply { this.children = children }
        /**
         * Calling it with no argument resets the flag to false.
         */
        fun isHidden(isHidden: Boolean = false) = apply { this.isHidden = isHidden }

        /**
         * The children list reference is passed on as is, so the built item and the builder share
         * the same list instance.
         */
        fun build(): NavigationMenuItem {
            return NavigationMenuItem(
                id,
                showName,
                menuName,
                icon,
                url,
                type,
                children,
                isHidden
            );
        }
    }
}
