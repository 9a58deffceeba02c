package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall

/**
 * The page asks for a login: the login dialog, the Facebook permissions it names, or (with
 * confirmLogin) the logged-in person's confirmation. The answer is a [TobitLoginCallResponse].
 */
class TobitLoginCall : BaseChaynsCall() {
    private var urlParam: String? = null
    private var fbPermissions: ArrayList<String>? = null
    private var confirmLogin: Boolean? = null
    private lateinit var callback: String

    override fun filterRequiredParameters(): Array<out Any?> = arrayOf(callback)

    override fun call() = execute(urlParam ?: "", fbPermissions, confirmLogin ?: false) { response ->
        injectJavascript(callback, response)
    }

    /** Sent by ordinal. */
    enum class STATES {
        SUCCESS,
        CANCEL,
        ALREADY_LOGGED_IN,
        FACEBOOK,
        TOBIT
    }

    /** The token only comes with a confirmed login. */
    class TobitLoginCallResponse @JvmOverloads constructor(state: STATES, val accessToken: String? = null) {
        val loginState: Int = state.ordinal
    }
}
