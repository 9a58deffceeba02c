package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows, updates or hides the floating action button; a click is reported to the callback.
 *
 * @property enabled Shows the button if true, hides it otherwise
 * @property text Text on the button
 * @property textSize Text size
 * @property icon Icon name, used instead of the text
 * @property color Hex color of the background
 * @property colorText Hex color of the text
 * @property progress Progress spinner around the button
 * @property position Position as ordinal of [FAB_POSITION]
 * @property animationTimeout Delay of the show animation in ms
 * @property badge Badge shown on the button
 */
class UpdateFloatingActionButtonCall : BaseChaynsCall() {
    private var enabled = false
    private var text: String? = null
    private var textSize = 0
    private var icon: String? = null
    private var color: String? = null
    private var colorText: String? = null
    private var progress: Progress? = null
    private var position = FAB_POSITION.RIGHT.ordinal
    private var animationTimeout = 0
    private var badge: String? = null
    private var callback: String? = null

    /**
     * An unknown position falls back to RIGHT.
     */
    private fun parsePosition(): FAB_POSITION =
        FAB_POSITION.values().firstOrNull { it.ordinal == position } ?: FAB_POSITION.RIGHT

    override fun call() {
        execute(enabled, text, textSize, icon, color, colorText, progress, parsePosition(),
            animationTimeout, badge, { -> injectJavascript(callback, null) })
    }

    enum class FAB_POSITION {
        RIGHT,
        CENTER,
        LEFT
    }

    /**
     * @property enabled Shows the spinner
     * @property color Hex color of the spinner
     */
    class Progress(
        val enabled: Boolean = false,
        val color: String? = null
    )
}
