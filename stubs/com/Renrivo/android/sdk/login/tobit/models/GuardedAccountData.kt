/*
 * Stand-in for the login SDK's guarded-account token reply (SDK not served): the token issued for
 * a guarded person and when it expires (ISO-8601).
 */
package com.Renrivo.android.sdk.login.tobit.models

class GuardedAccountData(
    var token: String? = null,
    var expires: String? = null
)
