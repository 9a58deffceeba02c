package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Returns the accounts the user may switch to.
 */
class GetGuardedAccountsCall : BaseChaynsCall() {
    private lateinit var callback: String

    override fun filterRequiredParameters() = arrayOf(callback)

    override fun call() {
        execute { accounts: Any? ->
            injectJavascript(callback, accounts)
        }
    }
}
