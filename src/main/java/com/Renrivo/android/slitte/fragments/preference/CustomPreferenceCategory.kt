package com.Renrivo.android.slitte.fragments.preference

import android.content.Context
import android.graphics.Color
import android.preference.PreferenceCategory
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp

/**
 * A settings group header in the app's style.
 * - allCaps: the title is shown in capitals.
 * - showDivider: a line above the header, to part it from the group before.
 * - firstCategory: the first header of a screen gets no space above it.
 */
@Suppress("DEPRECATION")
open class CustomPreferenceCategory @JvmOverloads constructor(
    context: Context,
    private val allCaps: Boolean = false,
    private val showDivider: Boolean = false,
    private val firstCategory: Boolean = false
) : PreferenceCategory(context) {

    init {
        layoutResource = R.layout.item_preference_category
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        view.findViewById<TextView>(android.R.id.title)?.apply {
            isAllCaps = allCaps
            // the chayns app tints headers in its scheme color, other apps in the menu color
            setTextColor(
                if (SlitteApp.isChaynsApp()) {
                    if (isSettingsDark(context)) Color.WHITE else SlitteApp.getDefaultColorSchemeColor()
                } else {
                    ColorManager.getINSTANCE().menuActiveIcon
                }
            )
            if (firstCategory) setPadding(paddingLeft, 0, paddingRight, paddingBottom)
        }
        view.findViewById<View>(R.id.vDivider)?.apply {
            visibility = if (showDivider) View.VISIBLE else View.GONE
            setBackgroundColor(
                ContextCompat.getColor(context, if (isSettingsDark(context)) R.color.settings_tint_grey_dark else R.color.settings_tint_grey_light)
            )
        }
    }
}
