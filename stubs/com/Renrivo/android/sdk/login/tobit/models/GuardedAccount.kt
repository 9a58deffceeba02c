/*
 * Stand-in for the login SDK's account entry (SDK not served): one person the user may switch to.
 */
package com.Renrivo.android.sdk.login.tobit.models

class GuardedAccount(
    var firstname: String?,
    var lastname: String?,
    var personId: String?,
    var accountType: AccountType = AccountType.GUARDED
) {
    var guardedAccountData: GuardedAccountData? = null

    var webTokenData: WebTokenData? = null
}
