/*
 * Passes the title and language code to execute; when execute delivers a list of strings, they are
 * sent with a language code to the callback script.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import java.util.Locale

class SpeechToTextCall : BaseChaynsCall() {

    private lateinit var callback: String

    private var title: String? = null
    private var languageCode: String? = null

    override fun call() {
        execute(title, languageCode, { value: ArrayList<String> ->
            with(languageCode ?: Locale.getDefault().toString()) {
                injectJavascript(callback, SpeechToTextCallResult(value, this))
            }
        })
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(callback)
    }

    private inner class SpeechToTextCallResult(private val text: ArrayList<String>, private val languageCode: String)
}
