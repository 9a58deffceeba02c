/*
 * Forwards a tapp list, the selected index and an icon style to execute, but only when the list is
 * non-empty.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SetBottomTappsCall : BaseChaynsCall() {
    private lateinit var tapps: ArrayList<Tapp>
    private var selectedTapp: Int = 0
    private var iconStyleId: Int = IconStyle.SOLID.ordinal

    /**
     * Linear search by ordinal: id 2 gives LIGHT, while 7 or a negative id gives null, and that
     * null is still passed to execute.
     */
    private fun parseIconStyle(): IconStyle? {
        for (style in IconStyle.values()) {
            if (style.ordinal == iconStyleId) {
                return style
            }
        }
        return null
    }

    override fun filterRequiredParameters() = arrayOf(tapps)

    override fun call() {
        if (tapps.isNotEmpty()) {
            execute(tapps, selectedTapp, parseIconStyle())
        }
    }

    /**
     * Entry order defines the numeric ids, so reordering entries changes which id selects which
     * style.
     */
    enum class IconStyle {
        SOLID,
        REGULAR,
        LIGHT,
        DUOTONE,
        BRANDS,
        FONT_TS,
        THIN
    }
}
