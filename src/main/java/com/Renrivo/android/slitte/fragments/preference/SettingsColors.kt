package com.Renrivo.android.slitte.fragments.preference

import android.content.Context
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp

/**
 * The dark rule of the settings screens: in the chayns app a dark open location or the system
 * dark mode, elsewhere the app's color mode.
 */
fun isSettingsDark(context: Context?): Boolean =
    if (SlitteApp.isChaynsApp()) {
        SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK ||
            SlitteApp.isDarkModeOn(context)
    } else {
        ColorManager.getINSTANCE().mode == ColorManager.MODE.DARK
    }
