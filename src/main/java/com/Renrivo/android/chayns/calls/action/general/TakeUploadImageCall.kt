package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Takes a photo with the camera and uploads it; the upload's answer is returned to the callback.
 *
 * @property serverUrl Url the photo is uploaded to
 */
class TakeUploadImageCall : BaseChaynsCall() {
    private lateinit var callback: String
    private var serverUrl: String? = null

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute(serverUrl) { response: Any? ->
            injectJavascript(callback, response)
        }
    }
}
