package com.Renrivo.android.slitte.web

import android.view.View
import android.view.animation.Animation
import android.webkit.WebView
import com.Renrivo.android.slitte.data.model.Tab

/**
 * The tap on the error screen: when its fade-out ends the error content goes and the page is
 * loaded again (the tab's URL if the web view was left on about:blank).
 */
internal fun showErrorScreenAnimationListener(webView: WebView, client: ChaynsWebViewClient) =
    object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        override fun onAnimationRepeat(animation: Animation) {}

        override fun onAnimationEnd(animation: Animation) {
            client.clErrorContent?.visibility = View.GONE
            client.isErrorPage = false
            (webView as? ChaynsWebView)?.setForceReloadOnNextLoad(true)
            val tab = webView.tag as? Tab
            if (tab?.url != null && webView.url == "about:blank") webView.loadUrl(tab.url!!) else webView.reload()
        }
    }
