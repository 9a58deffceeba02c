package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Logs in with a webtoken the page received.
 *
 * @property tobitAccessToken The webtoken
 * @property alias Optional login name, stored for a later re-login
 * @property password Optional password, stored for a later re-login
 */
class TobitWebtokenLoginCall : BaseChaynsCall() {
    private lateinit var tobitAccessToken: String
    private var alias: String? = null
    private var password: String? = null

    override fun filterRequiredParameters() = arrayOf(tobitAccessToken)

    override fun call() {
        execute(tobitAccessToken, alias, password)
    }
}
