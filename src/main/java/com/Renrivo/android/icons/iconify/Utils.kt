/*
 * Helpers for icon text and views: replaceIcons swaps tokens for glyph characters via
 * FAIconManager, convertDpToPx turns density-independent pixels into pixels, and isEnabled checks
 * a state set for the enabled state.
 */
package com.Renrivo.android.icons.iconify

import android.content.Context
import android.util.TypedValue
import kotlin.jvm.JvmStatic

@Suppress("unused")
object Utils {
    /**
     * Group 1 holds the token without braces, e.g. "{fa-home}" yields "fa-home"; names are word
     * characters only, so a hyphenated name such as {fa-arrow-up} does not match and stays as
     * written.
     */
    private const val replaceIconRegex = "\\{((fa-|ts-)\\w+)\\}"

    /** Replaces every {fa-...} / {ts-...} token with the icon's unicode character. */
    @JvmStatic
    fun replaceIcons(context: Context, text: String): String {
        val iconManager = FAIconManager.getInstance(context)
        val found = replaceIconRegex.toRegex().findAll(text)
        // Matches come from the original text, but each replace works on the running result and
        // swaps every copy of the token, so in "{fa-x} {fa-x}" the first match replaces both and
        // the second finds nothing left.
        return found.fold(text, { current, match ->
            val group = match.groups[1]?.value ?: return text
            val icon = iconManager.getIcon(group)
            current.replace(match.groups[0]!!.value, icon.unicode.toString())
        })
    }

    @JvmStatic
    fun convertDpToPx(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        // toInt truncates, e.g. 10dp at density 2.75 gives 27.5 and returns 27.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            displayMetrics
        ).toInt()
    }

    @JvmStatic
    @Suppress("UNUSED")
    fun isEnabled(stateSet: IntArray): Boolean {
        @Suppress("LocalVariableName") var _enabled = false
        // Returns true if any entry equals state_enabled; an empty set gives false.
        for (state in stateSet) {
            if (state == android.R.attr.state_enabled) _enabled = true
        }

        return _enabled
    }
}
