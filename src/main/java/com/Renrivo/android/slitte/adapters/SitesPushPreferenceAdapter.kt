/*
 * RecyclerView adapter that shows one row per entry of pushData.datas, with a site icon, the site
 * name and a checkbox telling whether push is enabled for that site. Tapping a row flips the
 * entry's enabled flag in place, restyles the row and reports the new state to the listener given
 * to registerForPushChanges. remove deletes an entry and reports its locationId. The row colours
 * depend on the dark mode reported by isDarkModeOn; isRenderedDark records the mode used, and
 * checkForColorModeChange redraws every row when the current mode no longer matches it.
 */
package com.Renrivo.android.slitte.adapters

import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.ImageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.MyChaynsPushDatas

class SitesPushPreferenceAdapter(val pushData: MyChaynsPushDatas) :
    RecyclerView.Adapter<SitesPushPreferenceAdapter.ViewHolder>() {

    /**
     * Only updated when an enabled row is bound, so it holds the mode used for the most recently
     * bound enabled row; disabled rows leave it unchanged.
     */
    private var isRenderedDark: Boolean = false
    private var pushChangesCallback: PushChanges? = null

    class ViewHolder(
            itemView: LinearLayout,
            val ivSiteIcon: ImageView,
            val tvTitle: TextView,
            var cbCheckBox: CheckBox
    ) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_checkboxpreference_sitessetting, parent, false)
                        .run {
                            val root = this as LinearLayout
                            ViewHolder(
                                    root,
                                    root.findViewById(R.id.site_icon),
                                    root.findViewById(R.id.tvtitle),
                                    root.findViewById(R.id.checkbox_checked)
                            )
                        }

        return view
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For a null entry the holder is left untouched, so it keeps whatever it showed before.
        val singleData = pushData.datas[position] ?: return

        // load the site icon without any caching
        val imageLoader: ImageLoader = Coil.imageLoader(holder.ivSiteIcon.context)
        // With both caches disabled, every bind, including rebinding after scrolling, fetches the
        // icon again from iconUrl.
        val request = ImageRequest.Builder(holder.ivSiteIcon.context)
                .data(singleData.iconUrl)
                .target(holder.ivSiteIcon)
                .diskCachePolicy(CachePolicy.DISABLED)
                .memoryCachePolicy(CachePolicy.DISABLED)
                .build()
        imageLoader.enqueue(request)

        holder.tvTitle.text = singleData.name

        val checkbox: CheckBox = holder.cbCheckBox
        // The dimension is a float in pixels; toInt truncates it, so for example 24.6 becomes 24.
        checkbox.layoutParams.height = (SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size)).toInt()
        checkbox.layoutParams.width = (SlitteApp.appContext!!.resources.getDimension(R.dimen.preference_checkbox_size)).toInt()
        // From API 23 the check drawable goes in the foreground, which leaves the background free
        // for the drawable set below; on older versions it becomes the background.
        ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox)?.also { dr ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkbox.foreground = dr
            } else {
                checkbox.background = dr
            }
        }

        // This background is applied only from API 23, and only in the chayns app or when the
        // colour mode is not DARK.
        ContextCompat.getDrawable(SlitteApp.appContext!!, R.drawable.custom_checkbox_background)?.also { dr ->
            if (SlitteApp.isChaynsApp || ColorManager.getINSTANCE().mode != ColorManager.MODE.DARK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkbox.background = dr
                }
            }
        }

        // Removing the default button leaves only the custom drawables visible; requestLayout
        // makes the new width and height take effect.
        checkbox.buttonDrawable = null
        checkbox.requestLayout()
        setCheckBoxAndTitleState(singleData.enabled, holder.tvTitle, holder.cbCheckBox)

        // Each bind replaces the previous listener, so a recycled holder always acts on the entry
        // it currently shows; the change is written straight into the shared model object.
        holder.itemView.setOnClickListener {
            singleData.enabled = !singleData.enabled
            setCheckBoxAndTitleState(singleData.enabled, holder.tvTitle, holder.cbCheckBox)
            pushChangesCallback?.onUpdateSitePushSettings(
                    singleData.locationId,
                    singleData.enabled
            )
        }
    }

    private fun setCheckBoxAndTitleState(
            enabled: Boolean,
            title: TextView,
            checkbox: CheckBox
    ) {
        // Disabled rows are checked first, so they are grey whatever the dark mode; the white
        // title is used only in the chayns app with dark mode on.
        when {
            !enabled -> {
                with(SlitteApp.appContext!!) {
                    title.setTextColor(ContextCompat.getColor(this, R.color.text_color_grey))
                    checkbox.isChecked = false
                }
            }
            SlitteApp.isChaynsApp && this.isDarkModeOn() -> {
                with(SlitteApp.appContext!!) {
                    title.setTextColor(ContextCompat.getColor(this, R.color.white))
                    checkbox.isChecked = true
                    isRenderedDark = true
                }
            }
            else -> {
                with(SlitteApp.appContext!!) {
                    title.setTextColor(ContextCompat.getColor(this, R.color.text_color_dark))
                    checkbox.isChecked = true
                    isRenderedDark = false
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return pushData.datas.size
    }

    /**
     * Dark if either the current activity's location colour mode is DARK or the app-wide dark mode
     * is on; a null activity instance leaves only the app-wide check.
     */
    fun isDarkModeOn(): Boolean {
        return SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK ||
                SlitteApp.isDarkModeOn(SlitteApp.appContext)
    }

    /**
     * Reading datas[position] throws if position is outside the list; the row is removed from view
     * before the listener hears of it.
     */
    fun remove(position: Int) {

        pushData.datas.also { datas ->

            datas[position].also { singleData ->

                if (datas.contains(singleData)) {

                    datas.removeAt(position)
                    notifyItemRemoved(position)
                    pushChangesCallback?.onRemoveSitePushSettings(singleData.locationId)

                }
            }

        }

    }

    /**
     * A full rebind is triggered only when the mode differs from the one last used for an enabled
     * row.
     */
    fun checkForColorModeChange() {

        if (isRenderedDark != isDarkModeOn()) {
            notifyDataSetChanged()
        }

    }

    /**
     * onUpdateSitePushSettings fires after each row tap with the new enabled value;
     * onRemoveSitePushSettings fires from remove.
     */
    interface PushChanges {
        fun onRemoveSitePushSettings(locationId: Int)
        fun onUpdateSitePushSettings(locationId: Int, enabled: Boolean)
    }

    fun registerForPushChanges(pushChangesCallback: PushChanges) {
        this.pushChangesCallback = pushChangesCallback
    }

}
