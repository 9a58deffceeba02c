package com.Renrivo.android.slitte.manager

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Takes the answer of the code-for-token swap of the Google web login and hands the ID token (or
 * the error) to the page that asked for the login. The code is used once.
 */
internal class GoogleTokenCallback(private val manager: LoginManager) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.w(LoginManager.TAG, e, "Google token request failed")
        answer(null, e.message)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val idToken = try {
                Gson().fromJson(it.body?.string(), JsonObject::class.java)?.get("id_token")?.asString
            } catch (e: Exception) {
                Log.e(LoginManager.TAG, e, "Google token reply unreadable", LogData().add("code", it.code))
                null
            }
            answer(idToken, if (idToken == null) "Google token request failed with ${it.code}" else null)
        }
    }

    private fun answer(idToken: String?, error: String?) {
        manager.oAuth2Code = null
        val response = AuthLoginResponse(AuthProvider.Google, idToken)
        response.loginState = if (idToken != null) LoginStates.Successful.value else LoginStates.Error.value
        response.error = error
        manager.login(response)
    }
}
