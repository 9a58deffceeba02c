package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * The login dialog's page hands over the token of the person who just logged in; alias and
 * password only come along when the person typed them.
 */
class TobitWebtokenLoginCall : BaseChaynsCall() {
    private lateinit var token: String
    private var alias: String? = null
    private var password: String? = null

    override fun filterRequiredParameters(): Array<out Any?> = arrayOf(token)

    override fun call() = execute(token, alias, password)
}
