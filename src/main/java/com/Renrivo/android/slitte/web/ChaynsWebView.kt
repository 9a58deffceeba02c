package com.Renrivo.android.slitte.web

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.widgets.CounterFab

/**
 * The web view of a tab: it shows the tab's page, lets the page call the app, and tells its host
 * (the refresh view, the login screen) when a page has loaded.
 */
class ChaynsWebView : BaseChaynsWebView {

    /** The placeholder shown while the page loads (the tab's icon). */
    val rlLoadingContainer: RelativeLayout?

    private val loadedCallback: ICallback?

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        rlLoadingContainer = null
        loadedCallback = null
    }

    constructor(
        context: Context, rlLoadingContainer: RelativeLayout?, progressbar: ProgressBar?, fabButton: CounterFab?,
        loadedCallback: ICallback?, tab: Tab?, callBridge: IChaynsWebView.CallBridge?
    ) : super(context, null, fabButton, callBridge, progressbar = progressbar) {
        this.rlLoadingContainer = rlLoadingContainer
        this.loadedCallback = loadedCallback
        tag = tab
    }

    var isRestoredState = false
        private set

    fun setRestoredState(restored: Boolean) {
        isRestoredState = restored
    }

    var isWebViewLoading = false
        private set

    fun setWebViewLoading(loading: Boolean) {
        isWebViewLoading = loading
    }

    private var loadErrorOccurred = false

    fun didWebViewLoadErrorOccur(): Boolean = loadErrorOccurred

    private var webviewLoadedCallback: ((Boolean) -> Unit)? = null

    fun setWebviewLoadedCallback(callback: ((Boolean) -> Unit)?) {
        webviewLoadedCallback = callback
    }

    /** A page finished loading (or failed): stops the refresh indicator and tells who waits. */
    fun callWebviewLoadedCallback(success: Boolean) {
        loadErrorOccurred = !success
        isWebViewLoading = false
        (tag as? Tab)?.isUrlLoaded = success
        loadedCallback?.callback()
        webviewLoadedCallback?.invoke(success)
    }

    /** The next load ignores the cache, e.g. after an error page or new parameters. */
    var forceReloadOnNextLoad = false
        private set

    fun setForceReloadOnNextLoad(force: Boolean) {
        forceReloadOnNextLoad = force
    }

    /** Loads the tab's page again if it has not loaded (after an error or while never shown). */
    fun checkReload() {
        val tab = tag as? Tab ?: return
        if (loadErrorOccurred || !tab.isUrlLoaded || url == null || url == "about:blank") {
            tab.url?.let { loadUrl(it) }
        }
    }

    var isFullHeight = false

    /** The page wants ChaynsDocumentReady(globalInformation) once loaded. */
    var isSendDocumentReady = false

    var isClearHistory = false

    var isResumed = true
        private set

    override fun onResume() {
        super.onResume()
        isResumed = true
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
    }

    /** Extra query parameters the tab was selected with. */
    var additionalParams: String = ""
        private set

    fun setAdditionalParams(params: String) {
        additionalParams = params
    }

    val isNFCRecognitionOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)

    val isNFCRfidCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    override fun loadUrl(url: String) {
        if (forceReloadOnNextLoad) {
            forceReloadOnNextLoad = false
            clearCache(false)
        }
        super.loadUrl(url)
    }

    /** Loads the page, then runs [onLoadStarted] (e.g. to drop the one-time URL params). */
    fun loadUrl(url: String?, onLoadStarted: () -> Unit) {
        if (url == null) return
        loadUrl(url)
        onLoadStarted()
    }

    /** Another page replaces this one: the old page's registrations go. */
    fun reset() {
        ChaynsWebViewCallback.values().forEach { chaynsWebView.removeCallback(it) }
        chaynsWebView.hideFabButton()
        chaynsWebView.setIsChaynsWebsite(false)
        isSendDocumentReady = false
        loadErrorOccurred = false
    }

    /** A second after load: marks the page as a chayns page if the chayns API is there. */
    fun checkChaynsLoaded(tappId: Int) {
        if ((tag as? Tab)?.tappID != tappId) return
        evaluateJavascript("(function() { return typeof chayns !== 'undefined'; })();") { result ->
            if (result == "true") chaynsWebView.setIsChaynsWebsite(true)
        }
    }

    /**
     * Hands the parameters of a tapp selected again to the page's tapp action callback.
     * True if the page took them, so no reload is needed.
     */
    fun executeTappActionCallBack(uri: Uri): Boolean {
        val parameters = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) as Any? }
        return chaynsWebView.executeTappActionCallback(parameters)
    }

    fun closeInternalFired(result: String?) {
        chaynsWebView.fireCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, result)
        chaynsWebView.removeCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)
    }

    fun closeCommunicationViewFired(result: String?) {
        chaynsWebView.fireCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, result)
    }

    fun fireSpeechToTextCallback(result: ArrayList<String>?) {
        chaynsWebView.fireCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT, result)
        chaynsWebView.removeCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)
    }

    /** After a Facebook login the page is loaded again with the new session. */
    fun facebookReload() {
        reload()
    }

    /** Set on the web view of a web dialog (not a tab's). */
    var isWebDialog = false

    companion object {
        private var infocenterDomWasOnceReady = false

        /** Whether a tab page of the main screen has reported its DOM ready since the start. */
        @JvmStatic
        fun getInfocenterDomWasOnceReady(): Boolean = infocenterDomWasOnceReady

        /** The first time: a beacon location that waited for the main screen's page opens now. */
        fun onInfocenterDomReady() {
            if (infocenterDomWasOnceReady) return
            infocenterDomWasOnceReady = true
            ChaynsLocation.openPendingLocation()
        }
    }
}
