package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * Starts the login (or a login confirmation); the outcome is returned to the callback.
 *
 * @property urlParam Origin passed on to the login page
 * @property fbPermissions Facebook permissions to request; none means a plain login
 * @property confirmLogin Asks a logged in user to confirm the login again
 */
class TobitLoginCall : BaseChaynsCall() {
    private var urlParam: String = ""
    private var fbPermissions: ArrayList<String>? = null
    private var confirmLogin = false
    private var callback: String? = null

    override fun call() {
        execute(urlParam, fbPermissions, confirmLogin) { result: Any? ->
            injectJavascript(callback, result)
        }
    }

    /**
     * Sent as the ordinal, so new entries go at the end.
     */
    enum class STATES {
        SUCCESS,
        CANCEL,
        ALREADY_LOGGED_IN,
        FACEBOOK,
        TOBIT
    }

    class TobitLoginCallResponse(state: STATES) {
        val loginState: Int = state.ordinal
    }
}
