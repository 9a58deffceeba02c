package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts or stops forwarding the app's log to the page; each log line goes to the callback.
 */
class LogcatReaderCall : BaseChaynsCall() {
    private var enabled = false
    private var callback: String? = null

    override fun call() {
        execute(enabled) { line: Any? ->
            injectJavascript(callback, line)
        }
    }
}
