package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Sets the background color and the over-scroll behaviour of the webview.
 *
 * @property backgroundColor Hex color; null keeps the current one
 * @property bounces Over-scrolls if the content scrolls
 */
class SetWebViewOptionsCall : BaseChaynsCall() {
    private var backgroundColor: String? = null
    private var bounces = true

    override fun call() {
        execute(backgroundColor, bounces)
    }
}
