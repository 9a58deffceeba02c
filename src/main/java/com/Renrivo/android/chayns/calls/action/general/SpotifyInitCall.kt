/*
 * Sends client identifiers, login options and optional credentials to execute, together with a
 * lambda that injects any integer status into the loginCallback script. The companion constants
 * are the status codes.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

class SpotifyInitCall : BaseChaynsCall() {

    companion object {
        const val SUCCESS = 1
        const val ERROR_MISSING_CREDENTIALS = -1
        const val ERROR_ROUTINE_FAILED = -2
        const val ERROR_SPOTIFY_UNKNOWN = -3
    }

    private lateinit var clientId: String
    private lateinit var clientName: String
    private var showLoginDialog: Boolean = false
    private var autoLogin: Boolean = false

    private var username: String? = null
    private var password: String? = null
    private var loginCallback: String? = null


    override fun call() {
        val loginCallback: (status: Int) -> Unit = { injectJavascript(this.loginCallback, it) }

        // Auto login needs both username and password; if either is null,
        // ERROR_MISSING_CREDENTIALS (-1) is reported at once and execute is skipped.
        if (autoLogin && (username == null || password == null)) {
            loginCallback.invoke(ERROR_MISSING_CREDENTIALS)
            return
        }

        execute(clientId, clientName, showLoginDialog, autoLogin, username, password, loginCallback)
    }

    override fun filterRequiredParameters(): Array<Any?> {
        return arrayOf(clientId, clientName, showLoginDialog, autoLogin)
    }
}
