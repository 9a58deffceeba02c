package com.Renrivo.android.chayns.calls.data

import android.webkit.ValueCallback

/** The WebView members the call interface uses (android.webkit.WebView has them all). */
interface ICallsWebview {
    fun addJavascriptInterface(obj: Any, name: String)
    fun post(action: Runnable): Boolean
    fun loadUrl(url: String)
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?)
}
