package com.Renrivo.android.slitte.scanner.views

import com.example.paneltest.cameraPreview.ToggleItem

/** Sorts toggle items by [ToggleItem.order]. */
class ToggleItemOrder : Comparator<ToggleItem> {
    override fun compare(a: ToggleItem, b: ToggleItem): Int = a.order.compareTo(b.order)
}

/** Sorts a whole added list of toggle items: by [ToggleItem.order], equal orders by id. */
class ToggleItemListOrder : Comparator<ToggleItem> {
    override fun compare(a: ToggleItem, b: ToggleItem): Int =
        compareValuesBy(a, b, { it.order }, { it.id })
}
