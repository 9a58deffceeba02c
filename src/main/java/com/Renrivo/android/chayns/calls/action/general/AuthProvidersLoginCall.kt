/*
 * Starts a login with an auth provider chosen by number and reports the outcome to a JavaScript
 * callback. The provider Int becomes an AuthProvider by ordinal, and that enum, the lambda, scope
 * and forceWeb go to execute. The lambda wraps the response in AuthProvidersLoginCallResponse,
 * which flattens it to nullable fields and a numeric loginState.
 */
package com.Renrivo.android.chayns.calls.action.general

import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse

class AuthProvidersLoginCall : BaseChaynsCall() {

    private var provider: Int? = null
    private var forceWeb: Boolean = false
    private var scope: Array<String>? = null
    private lateinit var callback: String

    /**
     * Matches provider against ordinals, so 7 gives Apple while null or 8 give null; reordering
     * AuthProvider changes which number means which provider.
     */
    private fun parseProvider(): AuthProvider? {

        for (authProvider in AuthProvider.values()) {

            if (authProvider.ordinal == provider) {
                return authProvider
            }
        }

        return null
    }

    override fun filterRequiredParameters(): Array<out Any?> {
        return arrayOf(parseProvider(), callback)
    }

    override fun call() {
        // In the lambda, anything that is not an AuthLoginResponse arrives as null, which leaves
        // every field null and loginState at Error's value 2.
        execute(parseProvider(), { response: Any? ->
            injectJavascript(callback, AuthProvidersLoginCallResponse(response as? AuthLoginResponse))
        }, scope, forceWeb)
    }

    enum class AuthProvider {
        Facebook,
        Google,
        Azure,
        Amazon,
        Instagram,
        Twitter,
        PayPal,
        Apple
    }

    enum class LoginStates private constructor(val value: Int) {
        Successful(0),
        Canceled(1),
        Error(2),

    }

    private inner class AuthProvidersLoginCallResponse(response : AuthLoginResponse?) {
        private val token: String?
        private val provider: Int?
        private val authorizationCode: String?
        private val redirectURI : String?
        private val error : String?
        private val loginState: Int


        init {
            this.token = response?.token
            this.provider = response?.provider?.ordinal
            this.authorizationCode = response?.authorizationCode
            this.redirectURI = response?.redirectURI
            this.error = response?.error
            // Without a response the state falls back to LoginStates.Error.
            this.loginState = response?.loginState ?: LoginStates.Error.value
        }
    }
}
