package com.Renrivo.android.slitte.components

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.data.model.Tab

/**
 * One item of the bottom navigation: the tapp's icon, its name (unless hideText) and the badge
 * of its suffix. A click reports the item's index to the click callback.
 */
class CustomBottomNavigationMenuItem(
    context: Context,
    val tab: Tab?,
    private val hideText: Boolean,
    private val clickCallback: ((Int) -> Unit)?,
    val index: Int,
    val isMoreItem: Boolean,
    private val startWithSmartClient: Boolean = false,
    private val mainMenu: Boolean = false
) : LinearLayout(context) {

    private val ivIcon = ImageView(context)
    private val tvTitle = TextView(context)
    private val tvBadge = TextView(context)
    private var iconText: String? = tab?.icon

    private val activeColor = ColorManager.getINSTANCE().menuActiveIcon
    private val inactiveColor = ContextCompat.getColor(context, R.color.custom_bootom_nav_bar_inactive)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        val iconSize = resources.getDimensionPixelSize(R.dimen.actionbar_icon_button_size) / 2
        addView(ivIcon, LayoutParams(iconSize, iconSize))
        tvTitle.text = tab?.text
        tvTitle.textSize = 10f
        tvTitle.maxLines = 1
        tvTitle.ellipsize = TextUtils.TruncateAt.END
        tvTitle.visibility = if (hideText) View.GONE else View.VISIBLE
        addView(tvTitle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        tvBadge.textSize = 9f
        tvBadge.setTextColor(Color.WHITE)
        tvBadge.visibility = View.GONE
        addView(tvBadge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        tab?.let { setBadge(it) }
        setOnClickListener { clickCallback?.invoke(index) }
        updateColors()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        updateColors()
    }

    fun setIconText(icon: String) {
        iconText = icon
        updateColors()
    }

    /** Shows the tapp's suffix text as badge; an empty suffix hides it. */
    fun setBadge(item: Tab) {
        val text = item.suffix?.text?.value
        tvBadge.text = text
        tvBadge.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun updateColors() {
        val color = if (isSelected) activeColor else inactiveColor
        tvTitle.setTextColor(color)
        val icon = iconText ?: return
        try {
            val size = resources.getDimensionPixelSize(R.dimen.actionbar_icon_button_size) / 2
            val style = tab?.iconStyle?.let { Iconify.FAIconStyle.fromInt(it) }
            ivIcon.setImageBitmap(FAIconManager.getInstance(context).getBitmap(context, icon, style, size, size, color))
        } catch (e: Exception) {
            ivIcon.setImageDrawable(null)
        }
    }
}
