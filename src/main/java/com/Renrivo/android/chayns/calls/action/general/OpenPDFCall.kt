/*
 * Opens the PDF at url with an optional fileName by passing both to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import android.text.TextUtils

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class OpenPDFCall : BaseChaynsCall() {

    private lateinit var url: String
    private var fileName: String? = null

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(url)
    }

    override fun call() {
        // An empty url skips execute, and nothing is reported back to the page.
        if (!TextUtils.isEmpty(url)) {
            execute(url, fileName)
        }
    }
}
