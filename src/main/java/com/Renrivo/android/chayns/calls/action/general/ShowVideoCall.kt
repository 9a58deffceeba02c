/*
 * Makes sure the video URL starts with an http or https scheme, then passes it to execute.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ShowVideoCall : BaseChaynsCall() {

    private lateinit var url: String

    override fun call() {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://$url"
        }
        execute(url)
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(url)
    }
}
