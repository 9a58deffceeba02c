package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Lets the user pick an image from the gallery; the image is returned to the callback.
 */
class SelectAlbumCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute({ image: Any? ->
            injectJavascript(callback, image)
        })
    }
}
