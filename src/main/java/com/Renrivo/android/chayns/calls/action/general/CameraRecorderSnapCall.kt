/*
 * Takes a snapshot through execute and sends the resulting file string to the page, wrapped in
 * CaptureSnapCallResponse, under the callback name.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class CameraRecorderSnapCall : BaseChaynsCall() {

    private lateinit var callback: String
    /**
     * Optional; execute receives null when the page omits it.
     */
    private var videoServerUrl: String? = null

    override fun filterRequiredParameters() = arrayOf(
        callback
    )

    override fun call() {
        execute(
            { snapFile: String ->
                injectJavascript(callback, CaptureSnapCallResponse(snapFile))
            },
            videoServerUrl
        )
    }

    private data class CaptureSnapCallResponse(
        val snapFile: String
    )
}
