/*
 * Handles the HTTP response to a guarded-person token request. It parses the body as
 * GuardedAccountData, finds the guarded account in the manager's tobitSession whose personId
 * matches, and stores both the parsed data and the deserialized web token on it. The optional
 * ValueCallback receives true only on that match. It receives false on every other path: a network
 * failure, a status of 300 or above, a null body, no matching account, or an exception while
 * parsing or deserializing.
 */
package com.Renrivo.android.slitte.manager

import android.webkit.ValueCallback
import com.Renrivo.android.extensions.getRequestId
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccountData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class GuardedPersonTokenCallback(
    private val callback: ValueCallback<Boolean>?,
    private val manager: LoginManager,
    private val personId: String?
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.w(LoginManager.TAG, e, "RequestGuardedPersonToken, exception")

        callback?.onReceiveValue(false)
    }

    override fun onResponse(call: Call, response: Response) {
        val logData = LogData()
            .add("code", response.code)
        logData.add("requestId", response.getRequestId())
        logData.add("message", response.message)

        // Any code from 300 up counts as failure, and the response is closed here because its body
        // is never read.
        if (response.code >= 300) {
            Log.e(LoginManager.TAG, "RequestGuardedPersonToken. OnResponse code failed", logData)
            response.close()
            callback?.onReceiveValue(false)
            return
        }

        // string() reads the whole body and closes it, so no separate close is needed on the paths
        // below.
        val responseString = response.body?.string()
        if (responseString == null) {
            Log.e(LoginManager.TAG, "RequestGuardedPersonToken. OnResponse empty body", logData)
            callback?.onReceiveValue(false)
            return
        }

        try {
            val type = object : TypeToken<GuardedAccountData>() {}.type
            val tokenData: GuardedAccountData = Gson().fromJson(responseString, type)

            manager.tobitSession?.guardedAccounts?.forEach { account ->
                if (account.personId == personId) {
                    val token = manager.deserializeToken(tokenData.token)
                    account.guardedAccountData = tokenData
                    account.webTokenData = token
                    Log.d(LoginManager.TAG, "RequestGuardedPersonToken. Success")
                    callback?.onReceiveValue(true)
                    // Returning from onResponse skips the failure log and the false callback
                    // below.
                    return
                }
            }

            Log.e(LoginManager.TAG, "RequestGuardedPersonToken. Could not add information")
            callback?.onReceiveValue(false)

        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(LoginManager.TAG, "RequestGuardedPersonToken. OnResponse failed to parse", logData)
            callback?.onReceiveValue(false)
        }
    }
}
