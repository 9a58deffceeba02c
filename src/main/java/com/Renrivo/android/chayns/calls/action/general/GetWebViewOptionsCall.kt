package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * <pre>
 * Mit diesem Call können die gesetzten Optionen des tapp wiedergegeben werden.
 *
 * Rückgabe
 * Es werden die Optionen des tapps und die dazu gehörigen Werte mit folgender Struktur zurückgegeben:
 * { backgroundColor: "#FFFFFF", bounces: false }
 * </pre>
 */
class GetWebViewOptionsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    override fun call() {
        // The result must be a Pair of two Ints, color then scroll mode; anything else throws
        // ClassCastException.
        val (first, second) = execute() as kotlin.Pair<*, *>
        injectJavascript(callback, GetWebViewOptionsCallResponse(first as Int, second as Int))
    }

    private inner class GetWebViewOptionsCallResponse(backgroundColor: Int, webViewScrollMode: Int) {
        private val backgroundColor: String
        private val bounces: Boolean

        init {
            // The alpha byte is masked off, e.g. 0xFF336699 gives "#336699" and 0xFF000000 gives
            // "#000000".
            this.backgroundColor = String.format("#%06X", 0xFFFFFF and backgroundColor)
            // Only scroll mode 1 counts as bouncing.
            bounces = webViewScrollMode == 1
        }
    }
}
