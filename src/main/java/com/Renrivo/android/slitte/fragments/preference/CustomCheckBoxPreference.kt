package com.Renrivo.android.slitte.fragments.preference

import android.content.Context
import android.preference.CheckBoxPreference
import android.view.View
import com.Renrivo.android.slitte.R

/**
 * A settings row with a checkbox in the app's style.
 * - clickOnly: the row is an action (e.g. reset), no checkbox is shown and nothing is stored.
 * - lastItem: no divider below the row.
 * - notPersistent: the value is not written by the preference itself, because the caller stores
 *   it in its own way in the change listener.
 */
@Suppress("DEPRECATION")
open class CustomCheckBoxPreference @JvmOverloads constructor(
    context: Context,
    private val clickOnly: Boolean = false,
    private var lastItem: Boolean = false,
    notPersistent: Boolean = false
) : CheckBoxPreference(context) {

    init {
        layoutResource = R.layout.item_checkboxpreference_default
        widgetLayoutResource = if (clickOnly) 0 else R.layout.item_checkboxpreference_widget
        isPersistent = !clickOnly && !notPersistent
    }

    fun setLastItem(lastItem: Boolean) {
        this.lastItem = lastItem
        notifyChanged()
    }

    override fun onClick() {
        // an action row keeps no checked state
        if (!clickOnly) super.onClick()
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        bindRow(view, lastItem)
    }
}
