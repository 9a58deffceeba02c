package com.Renrivo.android.slitte.web

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import android.widget.ProgressBar
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.ICallsWebview
import com.Renrivo.android.slitte.util.ChaynsCallLogger
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.widgets.CounterFab

/**
 * A WebView whose page can call the app: it registers the call interface under the names the
 * pages use and answers them through its [chaynsWebView].
 */
@SuppressLint("SetJavaScriptEnabled")
open class BaseChaynsWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    fabButton: CounterFab? = null,
    callBridge: IChaynsWebView.CallBridge? = null,
    environment: ChaynsCallInterface.Environment = ChaynsCallInterface.Environment.ChaynsApp,
    private val progressbar: ProgressBar? = null
) : WebView(context, attrs), ICallsWebview, ChaynsCodesWebView {

    final override val chaynsWebView: ChaynsCallsImpl = ChaynsCallsImpl(this, fabButton, callBridge)

    val callInterface: ChaynsCallInterface = ChaynsCallInterface(this, chaynsWebView, ChaynsCallLogger(), environment)

    /** Told when the page reports its DOM ready (a web dialog then sends the dialog's content). */
    var onDOMReady: (() -> Unit)? = null

    /** Set by a code scanner started for this page; the next scan result goes there. */
    var qrScannerCallback: IValueCallback<Any?>? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        webChromeClient = chaynsWebView.chromeClient
    }

    internal open fun onProgress(progress: Int) {
        progressbar?.progress = progress
    }

    /** Where scan results go when no scanner callback waits (the page's chayns codes API). */
    var codeForwarder: ((Any) -> Unit)? = null

    override fun fireQRCodeResult(result: Any?, geoLocation: RequestGeoLocationCall.GeoLocation?, addJSONParam: Any?) {
        val callback = qrScannerCallback
        if (callback != null) {
            qrScannerCallback = null
            callback.callback(result)
        } else if (result != null) {
            codeForwarder?.invoke(result)
        }
    }

    fun clearQRScannerCallback() {
        qrScannerCallback = null
    }
}
