package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Answers the accounts the person may switch to and the one in use.
 */
class GetGuardedAccountsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<out Any?> = arrayOf(callback)

    override fun call() = execute { accounts -> injectJavascript(callback, accounts) }
}
