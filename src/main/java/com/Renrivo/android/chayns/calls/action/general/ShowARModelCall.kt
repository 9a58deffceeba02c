/*
 * Parses a required model URL into a Uri and runs execute with two handlers, which pass errors to
 * the onError function and results to the callback function through injectJavascript.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.net.Uri

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowARModelCall : BaseChaynsCall() {
    /**
     * Error codes, each negative and distinct, running from -1 to -7.
     */
    companion object {
        const val UNKNOWN_ERROR = -1
        const val CAMERA_DENIED = -2
        const val DEVICE_NOT_SUPPORTED = -3
        const val FILE_NOT_SUPPORTED = -4
        const val COMPONENT_INSTALL_REQUESTED = -5
        const val INVALID_URL = -6
        const val MODEL_DOWNLOAD_FAILED = -7
    }

    data class MediaResult(
            val url: String,
            val isVideo: Boolean,
            val size: Float
    )

    var onError: String? = null
    var callback: String? = null

    /**
     * filterRequiredParameters reads this lateinit field, so building that array throws if
     * modelUrl was never set.
     */
    lateinit var modelUrl: String

    override fun filterRequiredParameters() = arrayOf(modelUrl)

    override fun call() {
        execute(Uri.parse(modelUrl),
                { error: Any? -> injectJavascript(onError, error) },
                { result: Any? -> injectJavascript(callback, result) }
        )
    }
}
