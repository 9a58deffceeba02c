package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Forces the webview to render again.
 */
class ForceRerenderWebviewCall : BaseChaynsCall() {
    override fun call() {
        execute()
    }
}
