package com.Renrivo.android.chayns.calls.data

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall

/** The result of a login with an external auth provider. */
class AuthLoginResponse(
    val provider: AuthProvidersLoginCall.AuthProvider,
    var token: String?
) {
    var authorizationCode: String? = null
    var redirectURI: String? = null
    var error: String? = null
    var loginState: Int = 0
}
