package com.Renrivo.android.slitte.manager.Google

import android.net.Uri

/**
 * The addresses of the Google login in a web dialog: the auth service runs Google's consent and
 * sends the browser back to the redirect page with a "code", which is then swapped for a token.
 */
object GoogleData {
    private const val AUTH_SERVICE_URL = "https://auth.service.example/v2"

    const val REDIRECT_URL = "https://login.service.example/redirect/v3/index.html"

    val authUrl: String
        get() = "$AUTH_SERVICE_URL/login/google?redirect_uri=${Uri.encode(REDIRECT_URL)}"

    @JvmStatic
    fun getTokenUrl(code: String): String =
        "$AUTH_SERVICE_URL/token/google?code=${Uri.encode(code)}&redirect_uri=${Uri.encode(REDIRECT_URL)}"
}
