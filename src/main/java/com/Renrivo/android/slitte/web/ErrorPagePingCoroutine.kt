/*
 * Collects the shared ping state and reacts to each value, but only while a WebView exists and the
 * app is in the foreground. A failing ping switches to the main thread, adds the tab URL to the
 * client's log data and shows the error screen. A passing ping either reloads the page, when no
 * server error is flagged, or shows the server error screen and logs the flag with the person ID.
 */
package com.Renrivo.android.slitte.web

import android.webkit.WebView
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.LoginManager
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Follows the ping state and shows the error screen, the server error screen or reloads the page.
 */
internal class ErrorPagePingCoroutine(private val webView: WebView?, private val client: ChaynsWebViewClient) {

    /**
     * Suspends for as long as the ping flow is collected, so the caller stops it by cancelling its
     * coroutine.
     */
    suspend fun run() {
        NetworkUtils.pingCheck.collect {
            // Returning from the lambda skips only this value; later ping results are still
            // handled.
            if (webView == null || !SlitteApp.isAppForeground) return@collect
            if (!it) {
                withContext(Dispatchers.Main) {
                    val tab = webView.tag
                    if (tab is Tab) {
                        client.logstashData.add("failingUrl", tab.url)
                    }
                    Log.w("WebViewClient", "ping fails showErrorScreen ", client.logstashData)
                    client.showErrorScreen(webView)
                }
                return@collect
            } else {
                if (!client.serverError) {
                    // With no placeholder container, a passing ping without server error does
                    // nothing at all.
                    if (client.rlTappPlaceholderContainer != null) {
                        client.isErrorPage = false
                        // Launched rather than awaited, so collection of the next ping value is
                        // not held up by the reload.
                        CoroutineScope(Dispatchers.Main).launch {
                            client.isErrorPage = false
                            val tab = webView.tag as? Tab
                            if (tab != null) {
                                // A blank page would only reload itself, so the tab's URL is
                                // loaded instead; a null tab URL throws here.
                                if (webView.url == "about:blank") webView.loadUrl(tab.url!!) else webView.reload()
                            } else {
                                webView.reload()
                            }
                        }
                    }
                    return@collect
                }
                withContext(Dispatchers.Main) {
                    client.showServerErrorScreen(webView)
                }
                val logstashData = LogstashData()
                // The person ID is set only for a logged-in user with a non-empty ID.
                if (LoginManager.getInstance().isLoggedIn && !LoginManager.getInstance().personID.isNullOrEmpty()) {
                    logstashData.personId = LoginManager.getInstance().personID!!
                }
                Log.w("HttpServerError", "ShowServerErrorScreen", logstashData.add("serverError", client.serverError))
            }
        }
    }
}
