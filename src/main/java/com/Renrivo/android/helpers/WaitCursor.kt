package com.Renrivo.android.helpers

import android.content.Context
import android.content.res.ColorStateList
import android.widget.ProgressBar
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.SlitteApp

/**
 * Colours the spinning wait cursor: the colour scheme colour in the chayns app, the location's
 * wait cursor colour elsewhere.
 */
@Suppress("UNUSED_PARAMETER")
fun loadWaitCursor(context: Context, progressBar: ProgressBar?) {
    val bar = progressBar ?: return
    val color = if (SlitteApp.isChaynsApp) {
        SlitteApp.defaultColorSchemeColor
    } else {
        ColorManager.getINSTANCE().waitcursor
    }
    bar.isIndeterminate = true
    bar.indeterminateTintList = ColorStateList.valueOf(color)
}
