package com.Renrivo.android.slitte.fragments.preference

import android.content.Context
import android.graphics.Color
import android.preference.Preference
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.R

/**
 * A settings row that only reacts to clicks (opens a screen or runs an action), drawn with the
 * app's row layout and text colors. lastItem drops the divider below the row.
 */
@Suppress("DEPRECATION")
open class CustomPreference @JvmOverloads constructor(
    context: Context,
    private var lastItem: Boolean = false
) : Preference(context) {

    init {
        layoutResource = R.layout.item_preference
    }

    fun setLastItem(lastItem: Boolean) {
        this.lastItem = lastItem
        notifyChanged()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        bindRow(view, lastItem)
    }
}

/**
 * Colors title and summary for the current mode and shows the divider unless it is the last row.
 */
internal fun bindRow(view: View, lastItem: Boolean) {
    val dark = isSettingsDark(view.context)
    view.findViewById<TextView>(android.R.id.title)?.setTextColor(if (dark) Color.WHITE else Color.BLACK)
    view.findViewById<TextView>(android.R.id.summary)?.setTextColor(
        ContextCompat.getColor(view.context, if (dark) R.color.settings_tint_grey_dark else R.color.settings_tint_grey_light)
    )
    view.findViewById<View>(R.id.vDivider)?.visibility = if (lastItem) View.GONE else View.VISIBLE
}
