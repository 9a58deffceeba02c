package com.Renrivo.android.slitte.data.model

/** A section of the navigation: a title tab and the tabs under it. */
class TabGroup(val type: TYPE, val tab: Tab) {

    enum class TYPE { DUMMY, ADMIN, OTHER }

    val children: ArrayList<Tab>
        get() = tab.childs ?: ArrayList()
}
