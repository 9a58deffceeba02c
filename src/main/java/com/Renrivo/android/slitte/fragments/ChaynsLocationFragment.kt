package com.Renrivo.android.slitte.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R

/**
 * The site view: another chayns site (INTENT_SITEID, INTENT_EXTRA_URL_EXTERN) shown over the
 * tapps, in its own colour mode and main colour. A sticky location stays under its tapp id.
 */
class ChaynsLocationFragment : Fragment() {

    var vChaynsSite: View? = null
        private set
    var webView: WebView? = null
        private set
    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set

    /** The chayns code (QR code) the site was opened with, if any. */
    val fragmentQrCode: String?
        get() = arguments?.getString("INTENT_QR_CODE")

    val siteId: String?
        get() = arguments?.getString("INTENT_SITEID")

    val colorMode: ColorManager.MODE
        get() = when (arguments?.getString("INTENT_COLOR_MODE")) {
            "1" -> ColorManager.MODE.DARK
            else -> ColorManager.MODE.LIGHT
        }

    val chaynsSiteMainColor: Int
        get() = arguments?.getString("INTENT_MAIN_COLOR")?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: ColorManager.getINSTANCE().statusBar

    @get:JvmName("stickyLocationProperty")
    val isStickyLocation: Boolean
        get() = arguments?.getBoolean("BUNDLE_STICKY_LOCATION", false) == true

    fun isStickyLocation(): Boolean = isStickyLocation

    /** True while the site view is added and not hidden. */
    val isShown: Boolean
        get() = isAdded && !isHidden && view != null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_chayns_location, container, false)
        vChaynsSite = root
        swipeRefreshLayout = root.findViewById(R.id.srlChaynsSite)
        webView = root.findViewById<WebView>(R.id.wvChaynsSite).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            setBackgroundColor(if (colorMode == ColorManager.MODE.DARK) Color.BLACK else Color.WHITE)
        }
        swipeRefreshLayout?.setOnRefreshListener {
            webView?.reload()
            swipeRefreshLayout?.isRefreshing = false
        }
        arguments?.getString("INTENT_EXTRA_URL_EXTERN")?.let { webView?.loadUrl(it) }
        return root
    }

    override fun onDestroyView() {
        webView?.destroy()
        webView = null
        vChaynsSite = null
        swipeRefreshLayout = null
        super.onDestroyView()
    }
}
