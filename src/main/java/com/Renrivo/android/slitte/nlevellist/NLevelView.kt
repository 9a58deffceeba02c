package com.Renrivo.android.slitte.nlevellist

import android.view.View

/** Builds the row of one item of the left menu list. */
interface NLevelView {
    fun getView(item: NLevelItem): View?
}
