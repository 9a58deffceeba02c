package com.Renrivo.android.slitte.nlevellist

import com.Renrivo.android.slitte.data.model.Tab

/** The tapp shown by a left menu row. */
class TabWrap(private val tab: Tab?) {
    fun getTab(): Tab = tab!!
}
