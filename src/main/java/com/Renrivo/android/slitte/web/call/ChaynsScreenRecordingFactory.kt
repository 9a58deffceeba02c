package com.Renrivo.android.slitte.web.call

import com.Renrivo.android.slitte.web.ChaynsLocationWebView

/**
 * Screen recording of a page (screencast call). Keeps the site view's web view whose page is
 * recorded while a site view is shown.
 */
class ChaynsScreenRecordingFactory private constructor() {

    /** The web view of the site view shown now; null when none is shown. */
    private var currentChaynsLocationWebview: ChaynsLocationWebView? = null

    fun setCurrentChaynsLocationWebview(webView: ChaynsLocationWebView?) {
        currentChaynsLocationWebview = webView
    }

    companion object {
        private val instance = ChaynsScreenRecordingFactory()

        @JvmStatic
        fun getInstance(): ChaynsScreenRecordingFactory = instance
    }
}
