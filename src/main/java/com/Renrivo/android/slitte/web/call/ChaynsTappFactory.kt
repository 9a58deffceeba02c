/*
 * Handles the tapp-level page calls: visibility tracking, JS error listening, background and
 * over-scroll options, action callbacks, the sliding QR scanner, design-setting changes, reloading
 * and tapp-to-dialog messaging. View setters are posted to the web view, while the getters read
 * the current values at once. The dialog messaging map sits in the companion object, so it is
 * shared by every factory instance and lets a tapp's factory reach its dialog's. initFactory
 * exposes the handlers by integer id.
 */
package com.Renrivo.android.slitte.web.call

import android.graphics.Color
import android.view.View
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall.AddErrorListenerCallResponse
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged.TappEvent.ON_CLOSE_CC_SCANNER
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged.TappEvent.ON_HIDE
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged.TappEvent.ON_OPEN_CC_SCANNER
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged.TappEvent.ON_REFRESH
import com.Renrivo.android.chayns.calls.action.general.OnTappVisibilityChanged.TappEvent.ON_SHOW
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall.ActionTypes
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.injectChaynsCodeAPI
import kotlin.reflect.KFunction

class ChaynsTappFactory(
    private val webView: IChaynsWebView
) : ChaynsCallFactory {
    /**
     * The map holds at most two entries, one per side, and a side's new registration replaces its
     * previous one.
     */
    companion object {
        /** The receivers of tapp-dialog data: true the dialog's, false the tapp's. */
        private val dialogCommunication = HashMap<Boolean, (Any?) -> Unit>()
    }

    /**
     * Last status sent to the page, kept per factory instance so repeated events can be filtered
     * out.
     */
    private var currentTappStatus: OnTappVisibilityChanged.TappEvent? = null

    fun registerTappVisibilityChange(callback: (OnTappVisibilityChanged.TappEvent) -> Unit) {
        webView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED,
            IValueCallback<String> { value ->
                if (value == null) {
                    return@IValueCallback
                }

                // Branch order matters: "onLoad,onFocus" must match ON_REFRESH before the
                // onFocus-only test would give ON_SHOW. An unmatched value such as "onBlur" falls
                // through to ON_HIDE.
                val status = when {
                    value.contains("onLoad") && value.contains("onFocus") -> {
                        ON_REFRESH
                    }
                    value.contains("onFocus") -> {
                        ON_SHOW
                    }
                    value.contains("onOpenScanner") -> {
                        ON_OPEN_CC_SCANNER
                    }
                    value.contains("onCloseScanner") -> {
                        ON_CLOSE_CC_SCANNER
                    }
                    else -> {
                        ON_HIDE
                    }
                }

                // Reports only changes: two onFocus events in a row produce ON_SHOW once.
                if (currentTappStatus != status) {
                    callback(status)
                    currentTappStatus = status
                }
            })
    }

    fun registerJSErrorListener(
        filter: String,
        callback: (AddErrorListenerCallResponse) -> Unit
    ) {
        webView.addErrorListener(filter) {
            callback(it)
        }
    }

    fun handleSetWebViewOptionsCall(backgroundColor: String?, bounces: Boolean) {
        // The over-scroll mode is applied before the color is parsed, so it still takes effect
        // when the color string is invalid.
        setWebViewOverScrollMode(if (bounces) View.OVER_SCROLL_IF_CONTENT_SCROLLS else View.OVER_SCROLL_NEVER)
        backgroundColor?.let {
            var backgroundColorToApply: Int
            try {
                // parseColor accepts strings such as "#FF0000"; a string it cannot parse throws,
                // is printed, and leaves the background unchanged.
                backgroundColorToApply = Color.parseColor(it);
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
            setWebViewBackgroundColor(backgroundColorToApply)
        }
    }

    /**
     * The first value is the color int and the second is the over-scroll constant, both read at
     * once, so a get just after a set may still return the old values.
     */
    fun handleGetWebViewOptionsCall(): Pair<Int, Int> =
        Pair(getWebViewBackgroundColor(), getWebViewScrollMode())

    fun setTappActionCallback(callback: (Map<String, Any?>) -> Unit) {
        webView.setTappActionCallback(callback)
    }

    fun setActionCallback(
        callback: (Map<String, Any?>) -> Unit,
        actionType: ActionTypes
    ) {
        webView.setActionCallback(callback, actionType)
    }

    fun setLocationSettings(setQrScannerAvailable: Boolean) {
        // In the chayns app the call is ignored; elsewhere it only acts when the web view's
        // activity is a SlitteActivity.
        if (SlitteApp.isChaynsApp) {
            return
        }

        if (webView.activity is SlitteActivity) {
            // The flag is stored before the scanner is shown or hidden, and the code API is
            // injected only when the scanner is turned on.
            SlitteApp.setEnableSlidingQrScanner(setQrScannerAvailable)
            if (setQrScannerAvailable) {
                (webView.activity as SlitteActivity).showSlidingQRScanner()
                webView.injectChaynsCodeAPI()
            } else {
                (webView.activity as SlitteActivity).hideSlidingQRScanner()
            }
        }
    }

    fun registerDesignSettingsChanged(callback: (Any) -> Unit) {
        // Outside the chayns app, design changes are received but never forwarded.
        webView.setCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE) { value ->
            if (SlitteApp.isChaynsApp) {
                callback.invoke(value)
            }
        }
    }

    /** Loads the page anew. */
    fun refreshView() {
        webView.chaynsWebView.reload()
    }

    /**
     * Passes data between a tapp and the web dialog it opened: each side's call registers its
     * callback for what the other side sends, and its data (if any) goes to the other side.
     */
    fun tappDialogCommunication(data: Any?, callback: (answer: Any?) -> Unit) {
        // A view that is not a ChaynsWebView counts as the tapp side (false).
        val fromDialog = (webView.chaynsWebView as? ChaynsWebView)?.isWebDialog == true
        // The lock makes registering and forwarding one step across threads. Data goes to the
        // other side only if that side has registered and is otherwise dropped. Example: the tapp
        // calls with null and just registers; when the dialog later sends X, the tapp's callback
        // receives X.
        synchronized(dialogCommunication) {
            dialogCommunication[fromDialog] = callback
            if (data != null) dialogCommunication[!fromDialog]?.invoke(data)
        }
    }

    private fun getWebViewBackgroundColor(): Int {
        return webView.backgroundColor
    }

    private fun setWebViewBackgroundColor(color: Int) {
        // Posted so the change runs on the view's own message queue rather than on the calling
        // thread.
        webView.post { webView.backgroundColor = color }
    }

    private fun getWebViewScrollMode() = webView.overScrollMode

    private fun setWebViewOverScrollMode(value: Int) {
        webView.post { webView.overScrollMode = value }
    }

    override fun initFactory(): Map<Int, KFunction<*>> {
        return mapOf(
            60 to ::registerTappVisibilityChange,
            68 to ::registerJSErrorListener,
            99 to ::handleSetWebViewOptionsCall,
            100 to ::handleGetWebViewOptionsCall,
            216 to ::setTappActionCallback,
            226 to ::setActionCallback,
            246 to ::setLocationSettings,
            254 to ::registerDesignSettingsChanged,
            130 to ::refreshView,
            218 to ::tappDialogCommunication
        )
    }
}
