/*
 * Stand-in for the login SDK's account kinds (SDK not served): the person's own account, its
 * incognito twin and the accounts it guards.
 */
package com.Renrivo.android.sdk.login.tobit.models

enum class AccountType {
    MAIN,
    INCOGNITO,
    GUARDED
}
