package com.Renrivo.android.slitte.nlevellist

import android.view.View

/**
 * A left menu row: the wrapped object (a TabWrap), its parent row and the view builder. A row is
 * listed while all its parents are expanded.
 */
class NLevelItem(
    val wrappedObject: Any,
    override val parent: NLevelItem?,
    private val nLevelView: NLevelView
) : NLevelListItem {

    private var expanded = false

    override val isExpanded: Boolean
        get() = expanded

    /** Set by the view builder of a group row. */
    var hasChilds = false

    var parentId = 0

    /** The view built last for this row. */
    @get:JvmName("getLastView")
    var view: View? = null
        private set

    val level: Int
        get() = if (parent == null) 0 else parent.level + 1

    override fun toggle() {
        expanded = !expanded
    }

    override fun getView(): View? {
        view = nLevelView.getView(this)
        return view
    }

    /** True when every parent row is expanded. */
    val isVisible: Boolean
        get() {
            var p = parent
            while (p != null) {
                if (!p.isExpanded) return false
                p = p.parent
            }
            return true
        }
}
