package com.Renrivo.android.slitte.nlevellist

import android.view.View

/** An item of a list whose items can hold child items several levels deep. */
interface NLevelListItem {
    val isExpanded: Boolean
    fun toggle()
    val parent: NLevelListItem?
    fun getView(): View?
}
