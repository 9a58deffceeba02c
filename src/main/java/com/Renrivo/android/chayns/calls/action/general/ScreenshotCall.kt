/*
 * Takes a screenshot, optionally saves it to the gallery, and sends the result to the callback.
 * Result holds an overall status, a save status and the image as Base64.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ScreenshotCall : BaseChaynsCall() {
    override fun filterRequiredParameters(): Array<Any?> {
        // saveInGallery is a primitive Boolean, so only callback can be unset here.
        return arrayOf(callback, saveInGallery)
    }

    override fun call() {
        execute(saveInGallery, { response: Any? ->
            injectJavascript(callback, response)
        })
    }

    /**
     * ScreenshotCallResult
     */
    class Result(
        val status: Int,
        val saveStatus: Int,
        val imageBase64: String
    ) {
        companion object {
            /**
             * Status codes run from 0 to 3. They are declared var, so they can be reassigned at
             * runtime.
             */
            var STATUS_FAILED = 0
            var STATUS_OK = 1
            var STATUS_NOT_EXECUTED = 2
            var STATUS_NO_PERMISSION = 3
        }
    }

    /** callback */
    private lateinit var callback: String

    /** save in gallery? */
    private var saveInGallery = false
}
