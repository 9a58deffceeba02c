/*
 * Stand-in for the login SDK's session (SDK not served): the token a person is logged in with,
 * its decoded claims and the guarded accounts known for it. logout() ends it.
 */
package com.Renrivo.android.sdk.login.tobit

import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.sdk.login.tobit.models.WebTokenData

class TobitSession(
    val loginType: LoginTypes,
    token: String,
    tokenData: WebTokenData
) {
    var token: String? = token
        private set

    var tokenData: WebTokenData? = tokenData
        private set

    private var accounts: ArrayList<GuardedAccount>? = null

    val isOpen: Boolean get() = token != null

    val guardedAccounts: List<GuardedAccount>? get() = accounts

    fun setGuardedAccounts(accounts: ArrayList<GuardedAccount>?) {
        this.accounts = accounts
    }

    /** Replaces the token of the same person after a renewal. */
    fun renew(token: String, tokenData: WebTokenData) {
        this.token = token
        this.tokenData = tokenData
    }

    fun logout() {
        token = null
        tokenData = null
        accounts = null
    }
}
