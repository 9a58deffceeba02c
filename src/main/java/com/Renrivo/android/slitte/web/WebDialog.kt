package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * One web dialog: a page from the dialog server shown in its own ChaynsWebView over the screen.
 * The page gets the dialog's content (postMessage, once its DOM is ready) and closes the dialog
 * with CLOSE_DIALOG_WEBVIEW; its result goes to the caller's callback.
 */
class WebDialog(val id: Int, private val layoutId: Int) {

    private var root: View? = null
    private var activity: Activity? = null
    private var callback: Callback<JsonObject>? = null
    private var postMessageCallback: Callback<String?>? = null
    private var dialogContent: Any? = null
    private var dialogServerUrl: String? = null
    private var onDialogLoaded: (() -> Unit)? = null
    private var contentSent = false
    private var dismissed = true
    private var previousOrientation: Int? = null

    var webViewDialog: ChaynsWebView? = null
        private set

    var qrCode: String? = null
        private set

    val isWebDialogShown: Boolean
        get() = !dismissed && root?.visibility == View.VISIBLE

    fun createWebDialog(
        activity: Activity, callback: Callback<JsonObject>, showTappBar: Boolean, blur: Boolean, fixOrientation: Boolean,
        dialogServerUrl: String?, dialogContent: Any?, postMessageCallback: Callback<String?>?, qrCode: String?,
        onDialogLoaded: (() -> Unit)? = null
    ) {
        resetWebDialogs()
        this.activity = activity
        this.callback = callback
        this.postMessageCallback = postMessageCallback
        this.dialogContent = dialogContent
        this.dialogServerUrl = dialogServerUrl
        this.qrCode = qrCode
        this.onDialogLoaded = onDialogLoaded
        contentSent = false
        dismissed = false

        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val view = LayoutInflater.from(activity).inflate(layoutId, content, false)
        // Without the tapp bar the dialog covers the whole screen.
        if (!showTappBar) view.setPadding(0, 0, 0, 0)
        view.setBackgroundColor(if (blur) 0xB3000000.toInt() else 0x66000000)
        val webView = ChaynsWebView(activity).apply { isWebDialog = true }
        webView.onDOMReady = { setDOMReady() }
        webView.setWebviewLoadedCallback { loaded -> if (loaded) this.onDialogLoaded?.invoke() }
        view.findViewById<FrameLayout>(R.id.flWebDialogContainer)
            .addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        content.addView(view)
        root = view
        webViewDialog = webView

        if (fixOrientation) {
            previousOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        setWebViewDialogServerUrl()
    }

    /** (Re)loads the dialog server's page. */
    fun setWebViewDialogServerUrl() {
        val url = dialogServerUrl ?: return
        webViewDialog?.loadUrl(url)
    }

    /** The dialog page is ready: it gets the dialog's content once. */
    fun setDOMReady() {
        val webView = webViewDialog ?: return
        if (dismissed || contentSent) return
        contentSent = true
        webView.evaluateJavascript("window.postMessage(${Gson().toJson(dialogContent)}, '*')", null)
    }

    /** A new token: the dialog page is loaded again so it uses it. */
    companion object {
        /** A web dialog needs the system WebView; without it the native dialog stands in. */
        @JvmStatic
        fun canLoadWebDialog(): Boolean =
            com.Renrivo.android.slitte.SlitteApp.getAppContext()
                ?.let { androidx.webkit.WebViewCompat.getCurrentWebViewPackage(it) != null } == true
    }

    fun checkReloadOnRenewToken() {
        if (isWebDialogShown) reloadToken()
    }

    fun reloadToken() {
        val webView = webViewDialog ?: return
        contentSent = false
        webView.reload()
    }

    /** Closes the dialog with the page's result; with keepOpened the result goes out but the dialog stays. */
    fun dismissWebViewDialog(dialogResult: Any?, keepOpened: Boolean) {
        if (dismissed) return
        val result = Gson().toJsonTree(dialogResult).let { if (it.isJsonObject) it.asJsonObject else JsonObject().apply { add("data", it) } }
        callback?.callback(result)
        if (!keepOpened) resetWebDialogs()
    }

    /** The dialog is closed without a result from the page: the caller gets buttonType -1. */
    fun returnDefaultValue() {
        if (dismissed) return
        callback?.callback(JsonObject().apply { addProperty("buttonType", -1) })
    }

    fun isDismissedOrResetted(): Boolean = dismissed

    fun setVisibility(visibility: Int) {
        root?.visibility = visibility
    }

    fun hideShowWebDialog(show: Boolean) {
        setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    fun dismissWithAnimation() {
        val view = root ?: return
        view.animate().alpha(0f).setDuration(200).withEndAction { if (root === view) resetWebDialogs() }.start()
    }

    /** Removes the dialog's views; nothing is sent to the caller. */
    fun resetWebDialogs() {
        dismissed = true
        webViewDialog?.let {
            it.stopLoading()
            it.destroy()
        }
        webViewDialog = null
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
        previousOrientation?.let { activity?.requestedOrientation = it }
        previousOrientation = null
        callback = null
        postMessageCallback = null
        qrCode = null
    }

    /** Keeps the dialog above the keyboard. */
    fun onKeyboardShown(event: OnShowKeyboardEvent?) {
        root?.setPadding(0, 0, 0, event?.keyboardHeight ?: 0)
    }

    /** Back closes a shown dialog as if its page was closed without a result. */
    fun onBackPressed(event: OnBackPressedEvent?) {
        if (!isWebDialogShown) return
        returnDefaultValue()
        resetWebDialogs()
    }
}
