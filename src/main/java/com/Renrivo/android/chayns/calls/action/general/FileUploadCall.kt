/*
 * Starts a file upload to serverUrl via execute and injects each Response into the JavaScript
 * callback.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class FileUploadCall : BaseChaynsCall() {

    private lateinit var callback: String
    private lateinit var serverUrl: String
    private val mimeType = -1

    override fun filterRequiredParameters() = arrayOf(serverUrl, callback)

    override fun call() {
        // A serverUrl of only spaces or control characters skips execute, so no callback is
        // injected.
        serverUrl.takeIf { it.trim { c -> c <= ' ' }.isNotEmpty() }?.run {
            val mime =
                if (mimeType >= 0 && mimeType < MIME_TYPE.values().size) MIME_TYPE.values()[mimeType].value
                else "*/*"
            execute(serverUrl, mime, { value: Response -> injectJavascript(callback, value) })
        }
    }

    data class Response(val response: Any?)

    private enum class MIME_TYPE(val value: String) {
        DOCUMENTS("application/*|text/*"),
        AUDIO("audio/*"),
        IMAGE("image/*"),
        VIDEO("video/*")
    }
}
