/*
 * AccordionElement is an expandable hot card that shows a title, an optional image and a web page.
 * Its constructor stores the card's data, and onExpandableViewAdded wires up the menu button, the
 * title, the image and the web view with a JavaScript bridge and a custom client. When a page
 * finishes, the client injects a ResizeObserver whose reports pass through WebAppInterface.resize
 * to set the card's target height. WebAppInterface's childCount, onLoaded and processContent each
 * hand off to the next after a one-second delay to judge whether the page loaded, reloading it
 * when its text is blank.
 */
package com.Renrivo.android.slitte.hotcards

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import coil.Coil
import coil.request.ImageRequest
import com.Renrivo.android.chayns.calls.action.general.HotCardUpdatesCall
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.renrivo.android.tobittextlib.TobitTextLib
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AccordionElement : ExpandableView {
    constructor(context: Context):super(context)
    /**
     * The base constructor runs first, then the fields are overwritten, so subclass field
     * initializers have already run by the time these assignments happen.
     */
    constructor(context: Context, title: String, url: String, imgUrl: String, reservationId: String, colorMode: Int, isLastCard: Boolean):this(context){
        this.title = title
        this.url = url
        this.imgUrl = imgUrl
        this.reservationId = reservationId
        this.colorMode = colorMode
        this.setLastCard(isLastCard)
    }

    var title = ""
    var url = ""
    var imgUrl = ""
    private var reservationId = ""
    /**
     * Stays -1 when the single-argument constructor is used; getColorMode returns it unchanged.
     */
    private var colorMode = -1
    private var hotCard: HotCard? = null
    /**
     * Null until onExpandableViewAdded looks it up; updateLanguage and onDetachedFromWindow use
     * safe calls so they do nothing before that.
     */
    var webView: ChaynsWebView? = null

    override fun getLayoutResId(): Int {
        return R.layout.card_accordion_layout
    }

    override fun getRootViewId(): Int {
        return R.id.parent
    }

    override fun getExpandableViewId(): Int {
        return R.id.expandable
    }

    override fun getClickableViewId(): Int {
        return R.id.root
    }

    override fun getReservationId(): String {
        return reservationId
    }

    override fun getColorMode(): Int {
        return colorMode
    }

    override fun setHotCard(card: HotCard) {
        this.hotCard = card
    }

    override fun getHotCard(): HotCard? {
        return hotCard
    }

    override fun onExpandableViewAdded(view: ExpandableView) {
        //region ContextMenu
        val slitte = SlitteActivity.getInstance()!!
        val bitmap = slitte.iconAsBitmap("ts-ellipsis-h", false, false, null)
        val drawable = BitmapDrawable(resources, bitmap)
        val btnMore = findViewById<ImageView>(R.id.btnMore)
        btnMore.setImageDrawable(drawable)
        val menuButton = this.findViewById<LinearLayout>(R.id.llMenuButton)
        // Posting defers the delegate setup until after layout, so getHitRect returns real bounds
        // instead of an empty rectangle.
        menuButton.post { setupTouchDelegate(view, menuButton, btnMore) }

        btnMore.setOnClickListener {
            // The context-menu event is forwarded only while the card is expanded or animating,
            // and only if the page registered a hot-card callback.
            if (isExpandedOrAnimated) {
                if (webView?.chaynsWebView?.hasCallback(ChaynsWebViewCallback.HOTCARD_EVENT) == true) {
                    val returnEvent =
                        HotCardUpdatesCall.ReturnEvent(HotCardUpdatesCall.EventTypes.CONTEXT_MENU_PRESSED)
                    webView?.chaynsWebView?.getCallback(ChaynsWebViewCallback.HOTCARD_EVENT)?.callback(returnEvent)
                }
            }
            println("menu clicked")
        }
        //endregion
        //region Text
        val textView = view.findViewById<TextView>(R.id.tvCardTitle)
        textView.text = title
        //endregion
        //region WebView
        webView = view.findViewById(R.id.wbContent)

        val settings = webView?.settings
        settings?.javaScriptEnabled = true
        webView?.isVerticalScrollBarEnabled = false
        webView?.isHorizontalScrollBarEnabled = false

        // The bridge name must match the name used by the scripts injected later (resize and
        // processContent calls); renaming one side breaks resizing and load checks.
        webView?.addJavascriptInterface(WebAppInterface(context, view, title, url), "WebViewResizer")
        webView?.webViewClient = HotCardWebViewClient()
        // Every load sends the app language as Accept-Language, so reloads after a language change
        // use the new value.
        webView?.loadUrl(SlitteURLHelper.checkAndCorrectUrl(url), getHeader())

        val handler = Handler(Looper.getMainLooper())
        // One second after the load starts, checkCardLoaded runs; the double-bang throws if
        // webView was not found in the layout.
        handler.postDelayed({ checkCardLoaded(webView!!) }, 1000)
        //endregion

        //region Image
        if (imgUrl.isNotEmpty()) {
            val image = view.findViewById<ImageView>(R.id.image)
            val imageLoader = Coil.imageLoader(image.context)
            val request = ImageRequest.Builder(image.context)
                .data(imgUrl)
                .target(image)
                .build()
            imageLoader.enqueue(request)
        }
        //endregion
    }

    /**
     * Sets up a touch delegate for a menu button to ensure it can be easily tapped.
     *
     * @param view The ExpandableView for which the touch delegate is set up.
     * @param menuButton The LinearLayout representing the menu button.
     * @param btnMore The ImageView serving as the "More" button.
     */
    private fun setupTouchDelegate(
        view: ExpandableView,
        menuButton: LinearLayout,
        btnMore: ImageView
    ) {
        // The hit rectangle is the whole expandable view in its parent's coordinates; touches
        // inside it that reach menuButton are forwarded to btnMore.
        val expandRect = Rect()
        view.getHitRect(expandRect)

        menuButton.touchDelegate = TouchDelegate(expandRect, btnMore)
    }

    /**
     * Overrides the onDetachedFromWindow method of the parent class.
     * This method is called when the view is detached from the window.
     * It performs cleanup operations to release resources associated with the web view.
     */
    override fun onDetachedFromWindow() {
        // The web view is detached from its parent before destroy is called.
        webView?.removeAllViews()
        val parent = webView?.parent
        if (parent != null && parent is ViewGroup) {
            parent.removeView(webView as View)
        }

        webView?.webChromeClient = null
        webView?.clearHistory()
        webView?.destroy()
        super.onDetachedFromWindow()
    }

    private fun getHeader(): Map<String, String> = mapOf("Accept-Language" to TobitTextLib.getAppLang())

    /**
     * Does nothing for an empty URL; the reload is launched on the main dispatcher because the
     * WebView must be touched on the UI thread.
     */
    fun updateLanguage() {
        if (url.isEmpty()) return
        CoroutineScope(Dispatchers.Main).launch {
            webView?.loadUrl(SlitteURLHelper.checkAndCorrectUrl(url), getHeader())
        }
    }

    /**
     * A nested, not inner, class: it reaches the card only through expandableView, and its
     * getHeader call resolves to the companion's version. Methods marked JavascriptInterface are
     * called by the page on a background thread, so UI work is moved to the main dispatcher or a
     * main-looper handler.
     */
    class WebAppInterface(private val context: Context, private val expandableView: ExpandableView, private val title: String, private val defaultUrl: String) {
        private val logData: LogstashData = LogstashData()
        private val webView: WebView = expandableView.findViewById(R.id.wbContent)
        /**
         * Threshold in pixels; height changes smaller than this do not trigger a new expand.
         */
        private var resizeOffset = context.resources.getDimension(R.dimen.hotcard_resize_offset)

        init {
            val clientId = LoginManager.getInstance().personID
            if (clientId != null) logData.setIdentifier(clientId)
            logData.setCustomText("HotCard")
        }

        /**
         * Converts CSS pixels to device pixels and caps at half the screen. Example: height 300,
         * density 2 gives 600; with a 2000 px screen the cap is 1000, so 600 is kept. If endValue
         * was 400, the difference of 200 exceeds an offset smaller than that, so the flag is set.
         */
        @JavascriptInterface
        fun resize(height: Float) {
            val density = context.resources.displayMetrics.density
            var expandHeight = height * density
            val maxHeight = SlitteApp.screenHeight * 0.5f

            if (expandHeight > maxHeight) expandHeight = maxHeight
            CoroutineScope(Dispatchers.Main).launch {
                var isCloseToOffset = false
                // The comparison must read the old endValue before it is overwritten below.
                expandableView.endValue.also {
                    if (abs(it - expandHeight.toInt()) > resizeOffset) {
                        isCloseToOffset = true
                    }
            }
            if (expandHeight > 0) {
                expandableView.endValue = expandHeight.toInt()
            } else {
                // A zero or negative reported height falls back to 200 dp, for example 400 px at
                // density 2.
                expandableView.endValue = (200 * density).toInt()
            }

            // Re-expansion happens only after a notable height change, and only for cards already
            // expanded, animating or forced open.
            if (isCloseToOffset) if (expandableView.isExpandedOrAnimated || expandableView.forceExpand) { CoroutineScope(Dispatchers.Main).launch { expandableView.expand() } }
            }
        }

        /**
         * evaluateJavascript returns a JSON-encoded string, so a missing environment object
         * arrives as a string containing "undefined".
         */
        @JavascriptInterface
        fun onLoaded(result: String) {
            val res = !result.contains("undefined")
            if (res) {
                if (expandableView.forceExpand) { expandableView.expand() }
            }
            if (!res) {
                logData.add("Full Url", webView.url)
                Log.w(TAG, "chayns.env not loaded in HotCard", logData)
            }
            // Whatever the result, one second later the body's innerText is sent back through the
            // bridge to processContent.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                val webView: WebView? = expandableView.findViewById(R.id.wbContent)
                webView?.evaluateJavascript("WebViewResizer.processContent(document.getElementsByTagName('body')[0].innerText);", null)
            }, 1000)
        }

        /**
         * A body with fewer than 6 children counts as a failed load and is only logged; otherwise
         * the environment check runs one second later and its result goes to onLoaded.
         */
        @JavascriptInterface
        fun childCount(result: Int) {
            if (result < 6) {
                expandableView.loadStatus = false
                CoroutineScope(Dispatchers.Main).launch {
                    logData.add("Body Children", result)
                    logData.add("Full Url", webView.url)
                    Log.w(TAG, "Is HotCard body empty?", logData)
                }
            } else {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    val webView: WebView? = expandableView.findViewById(R.id.wbContent)
                    webView?.evaluateJavascript("(function () { try { return typeof chayns.env.isAndroid } catch (e) { return 'undefined' } })()") { result ->
                        onLoaded(result)
                    }
                }, 1000)
            }
        }

        /**
         * Content that is blank or contains the fixed error marker sets loadStatus to false and
         * reloads the card's original URL.
         */
        @JavascriptInterface
        fun processContent(aContent: String) {
            expandableView.loadStatus = !aContent.isNullOrBlank() && !aContent.contains("schief gelaufen")
            if (expandableView.loadStatus != true) {
                CoroutineScope(Dispatchers.Main).launch {
                    logData.add("Full Url", webView.url)
                    Log.w(TAG, "HotCard is not correctly loaded, try reload", logData)
                    webView.loadUrl(SlitteURLHelper.checkAndCorrectUrl(defaultUrl), getHeader())
                }
            }
        }
    }

    /**
     * An inner class, so it can call the card's setWebViewLoading, collapse and checkCardLoaded
     * directly.
     */
    inner class HotCardWebViewClient : WebViewClient() {
        var errorFound = false
        var isRedirected = false
        private var logData: LogstashData = LogstashData()
        init {
            val clientId = LoginManager.getInstance().personID
            if (clientId != null) logData.setIdentifier(clientId)
            logData.setCustomText("HotCard")
        }

        /**
         * Both flags reset on each page start, so the finish handling below runs again for every
         * new navigation.
         */
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            isRedirected = false
            errorFound = false
            this@AccordionElement.setWebViewLoading(true)
        }

        /**
         * The isRedirected flag makes the finish work run once per page start even if
         * onPageFinished fires several times.
         */
        override fun onPageFinished(view: WebView, url: String) {
            if (!isRedirected) {
                isRedirected = true
                this@AccordionElement.setWebViewLoading(false)
                // Each later change to the body's height calls WebAppInterface.resize, which keeps
                // the card height in step with the content.
                view.evaluateJavascript("let resizeObserver = new ResizeObserver(entries => WebViewResizer.resize(entries[0].target.clientHeight)); resizeObserver.observe(document.body)", null)

                // A card that is neither expanded nor forced is collapsed without a load check;
                // otherwise the load check runs at once.
                if (!isExpandedOrAnimated && !forceExpand) {
                    collapse(true)
                } else {
                    checkCardLoaded(view)
                }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            errorFound = true

            logData.add("failingUrl", failingUrl)
                .add("errorCode", errorCode)
                .add("description", description)
            when (errorCode) {
                ERROR_CONNECT, ERROR_HOST_LOOKUP, ERROR_TIMEOUT -> Log.w(TAG, "BaseUrl Error", logData)
                else -> Log.e(TAG, "BaseUrl Error", logData)
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Cancelling stops the load for every SSL error, so such a page never shows.
            handler.cancel()
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse
        ) {
            // Every HTTP error is logged at verbose level, including those for subresources.
            Log.v(TAG, "onReceivedHttpError", LogData().add("statusCode", errorResponse.statusCode))
            when {
                // Server errors on the main page collapse the card, stop loading and report a failed
                // load. This callback also fires for subresources, not only the main page.
                errorResponse.statusCode >= 500 && request.isForMainFrame -> {
                    CoroutineScope(Dispatchers.IO).launch { }
                    collapse(true)
                    view.stopLoading()
                    (view.tag as? Tab)?.also { tab -> tab.urlLoaded = false }
                    if (view is ChaynsWebView) {
                        view.callWebviewLoadedCallback(false)
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = AccordionElement::class.java.name

        /**
         * The bridge class uses this version because it cannot reach the outer instance's
         * getHeader; both build the same single-entry header.
         */
        private fun getHeader(): Map<String, String> = HashMap<String, String>().also {
            it["Accept-Language"] = TobitTextLib.getAppLang()
        }
    }
}
