/*
 * Shows a dialog built from dialogContent, the only required field, with tab bar, blur,
 * fixed-orientation and external URL options, and forwards results to callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OpenDialogWebviewCall : BaseChaynsCall() {

    private lateinit var dialogContent: Any
    private var showTabbar: Boolean = false
    private var blur: Boolean = false
    private var fixOrientation: Boolean = false
    private var externalDialogUrl: String? = null
    private var callback: String? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf<Any?>(dialogContent)
    }

    override fun call() {
        execute({ result: Any? ->
            if (result != null) {
                injectJavascript(callback, result)
            }
        }, showTabbar, blur, fixOrientation, externalDialogUrl, dialogContent)
    }
}
