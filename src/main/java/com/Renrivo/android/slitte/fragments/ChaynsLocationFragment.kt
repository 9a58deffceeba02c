package com.Renrivo.android.slitte.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.web.ChaynsLocationWebView

/**
 * The site view: another chayns site (INTENT_SITEID, INTENT_EXTRA_URL_EXTERN) shown over the
 * tapps, in its own colour mode and main colour. A sticky location stays under its tapp id.
 */
class ChaynsLocationFragment : Fragment() {

    var vChaynsSite: ViewGroup? = null
        private set
    @get:JvmName("webViewProperty")
    var webView: ChaynsLocationWebView? = null
        private set

    fun getWebView(): ChaynsLocationWebView? = webView

    private var webviewPaused = false

    fun isWebviewPaused(): Boolean = webviewPaused
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set

    /** The chayns code (QR code) the site was opened with, if any. */
    val fragmentQrCode: String?
        get() = arguments?.getString("INTENT_QR_CODE")

    val siteId: String?
        get() = arguments?.getString("INTENT_SITEID")

    val colorMode: ColorManager.MODE
        get() = when (arguments?.get("INTENT_COLOR_MODE")?.toString()) {
            "1" -> ColorManager.MODE.DARK
            else -> ColorManager.MODE.LIGHT
        }

    val chaynsSiteMainColor: String?
        get() = arguments?.getString("INTENT_MAIN_COLOR")

    @get:JvmName("stickyLocationProperty")
    val isStickyLocation: Boolean
        get() = arguments?.getBoolean("BUNDLE_STICKY_LOCATION", false) == true

    fun isStickyLocation(): Boolean = isStickyLocation

    /** True while the site view is added and not hidden. */
    val isShown: Boolean
        get() = isAdded && !isHidden && view != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_chayns_location, container, false)
        vChaynsSite = root as ViewGroup
        swipeRefreshLayout = root.findViewById(R.id.srlChaynsSite)
        webView = root.findViewById<ChaynsLocationWebView>(R.id.wvChaynsSite).apply { siteId = this@ChaynsLocationFragment.siteId }
        reloadColormode()
        swipeRefreshLayout?.setOnRefreshListener {
            webView?.reload()
            swipeRefreshLayout?.isRefreshing = false
        }
        arguments?.getString("INTENT_EXTRA_URL_EXTERN")?.let { webView?.loadUrl(it) }
        return root
    }

    /** Applies the site's colour mode to the web view's background. */
    fun reloadColormode() {
        webView?.setBackgroundColor(if (colorMode == ColorManager.MODE.DARK) Color.BLACK else Color.WHITE)
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        webviewPaused = false
    }

    override fun onPause() {
        webView?.onPause()
        webviewPaused = true
        super.onPause()
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        vChaynsSite = null
        swipeRefreshLayout = null
        super.onDestroyView()
    }
}
