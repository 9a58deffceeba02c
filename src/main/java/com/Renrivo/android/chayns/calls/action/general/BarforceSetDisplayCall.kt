package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Shows an image on the customer display of the Barforce terminal.
 *
 * @property imageUrl Url (or base64) of the image
 * @property storageIndex Slot of the display storage the image is kept in
 */
class BarforceSetDisplayCall : BaseChaynsCall() {
    private var imageUrl: String? = null
    private var storageIndex: Int? = null
    private var callback: String? = null

    override fun filterOptionalRequiredParameters() = arrayOf<Any?>(imageUrl, storageIndex)

    override fun call() {
        execute(imageUrl, storageIndex) { result: Any? ->
            injectJavascript(callback, result)
        }
    }
}
