package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class ExternalLinkCall : BaseChaynsCall() {

    private lateinit var url: String
    private val inAppBrowser = true
    private val checkForChaynsSite = true

    override fun filterRequiredParameters() = arrayOf(url)

    override fun call() =
        url.run {
            this.takeUnless {
                it.startsWith("http://") || it.startsWith("https://")
            }?.let {
                url = "http://$url"
            }
            execute(url, inAppBrowser, checkForChaynsSite)
        }
}
