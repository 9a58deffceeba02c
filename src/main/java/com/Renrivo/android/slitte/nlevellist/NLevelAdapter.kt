package com.Renrivo.android.slitte.nlevellist

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * Lists the visible rows of the items: toggle(position) opens or closes the row at a list
 * position, and filter.filter() recomputes which rows are shown.
 */
class NLevelAdapter(private val context: Context, private val items: List<NLevelItem>) : BaseAdapter() {

    private var visibleItems: List<NLevelItem> = items.filter { it.isVisible }

    val filter = NLevelFilter()

    inner class NLevelFilter {
        fun filter() {
            visibleItems = items.filter { it.isVisible }
            notifyDataSetChanged()
        }
    }

    fun toggle(position: Int) {
        visibleItems.getOrNull(position)?.toggle()
    }

    override fun getCount(): Int = visibleItems.size

    override fun getItem(position: Int): NLevelItem = visibleItems[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View =
        getItem(position).getView() ?: View(context)
}
