/*
 * Builds the rows of a list of three-state checkbox preferences. getView reuses a recycled row
 * through the ViewHolder stored in its tag, or inflates a new one. It then sizes and styles the
 * checkbox image, fills in the title and the optional summary, and picks the text colours from the
 * current dark-mode state. Each finished row is also kept in a SparseArray keyed by position.
 */
package com.Renrivo.android.slitte.adapters

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class PreferenceAdapter(context: Context, textViewResourceId: Int, objects: List<ThreeStateCheckBoxPreference?>) : ArrayAdapter<ThreeStateCheckBoxPreference?>(context, textViewResourceId, objects) {
    /**
     * Kept to find the last position, whose row gets its text background removed.
     */
    private val allPreferences = objects
    /**
     * Rows by position; a later getView for the same position replaces the stored view.
     */
    private val allPreferencesViews = SparseArray<View>()

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        Log.v(TAG, "getView", LogData().add("iPosition", position))
        var result = view
        var holder: ViewHolder
        if (view != null) {
            result = view
            // A recycled row always carries the holder set by the tag assignment at the end of
            // this method, and its views are looked up again here.
            holder = view.tag as ViewHolder
            holder.tvTitle = view.findViewById(R.id.tvtitle)
            holder.tvSummary = view.findViewById(R.id.tvsummary)
            holder.cbCheckBox = view.findViewById(R.id.checkbox_checked)
        } else {
            result = LayoutInflater.from(context).inflate(R.layout.item_checkboxpreference_pushsetting, null)
            val tvTitle = result.findViewById<TextView>(R.id.tvtitle)
            val tvSummary = result.findViewById<TextView>(R.id.tvsummary)
            val cbCheckBox = result.findViewById<ImageView>(R.id.checkbox_checked)
            holder = ViewHolder(
                tvTitle = tvTitle,
                tvSummary = tvSummary,
                cbCheckBox = cbCheckBox,
            )
        }
        val params: ViewGroup.LayoutParams = holder.cbCheckBox.layoutParams
        // Both sides come from one dimension and are truncated to whole pixels, e.g. 40.7 becomes
        // 40.
        params.height = SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size).toInt()
        params.width = SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size).toInt()
        // Used only for the chayns app branch below, and true if either system dark mode is on or
        // the open location fragment is in dark mode.
        val isDark = SlitteApp.isDarkModeOn(context) || SlitteActivity.instance?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK
        // A null item returns the row with its checkbox resized but its text left as it was.
        val preference = getItem(position) ?: return result
        holder.cbCheckBox.visibility = View.VISIBLE
        // Key 998 hides the checkbox. On API 23 and above the drawable is set as the foreground,
        // which was added in that version; on older versions it is set as the background.
        if (preference.key == 998) {
            holder.cbCheckBox.visibility = View.GONE
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.cbCheckBox.foreground = preference.drawable
        } else {
            holder.cbCheckBox.setBackground(preference.drawable)
        }
        // On API 23 and above, the background drawable goes behind the foreground image except in
        // dark mode outside the chayns app; below 23, the background set above stays.
        if ((SlitteApp.isChaynsApp() || ColorManager.getINSTANCE().mode !== ColorManager.MODE.DARK) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            holder.cbCheckBox.setBackground(preference.backgroundDrawable)
        }
        holder.tvTitle.text = preference.title
        // A null or blank summary hides the summary line, so the row shows only the title.
        if (preference.summary != null && !preference.summary.isNullOrBlank()) {
            holder.tvSummary.text = preference.summary
            holder.tvSummary.visibility = View.VISIBLE
        } else {
            holder.tvSummary.visibility = View.GONE
        }
        // White text in dark mode; otherwise a black title and a grey summary.
        if (SlitteApp.isChaynsApp() && isDark || !SlitteApp.isChaynsApp() && ColorManager.getINSTANCE().mode === ColorManager.MODE.DARK) {
            holder.tvTitle.setTextColor(Color.WHITE)
            holder.tvSummary.setTextColor(Color.WHITE)
        } else {
            holder.tvTitle.setTextColor(Color.BLACK)
            holder.tvSummary.setTextColor(Color.GRAY)
        }
        // For example, with 5 preferences the row at position 4 has its text container's
        // background removed.
        if (position == allPreferences.size - 1) {
            holder.llTexts = result.findViewById<View>(R.id.llTexts) as LinearLayout
            holder.llTexts!!.setBackground(null)
        }
        result.tag = holder
        allPreferencesViews.put(position, result)
        return result
    }

    /**
     * Cached child views of one row, stored in the row's tag; llTexts is filled only for the last
     * row.
     */
    private data class ViewHolder(var tvTitle: TextView, var tvSummary: TextView, var cbCheckBox: ImageView, var llTexts: LinearLayout? = null)

    companion object{
        private val TAG = PreferenceAdapter::class.java.name
    }

    init {
        Log.v(TAG, "PreferenceAdapter", LogData().add("iTextViewResourceId", textViewResourceId))

    }
}
