/*
 * Handles the result of a token validation request and decides how the LoginManager goes on. A 401
 * triggers an immediate web token renewal. Other responses pass the server's Date header to the
 * manager and then start either the regular renew loop or a server time loop. Every path marks
 * checkedToken as true. The device clock counts as correct only when the stored preference both
 * exists and is true.
 */
package com.Renrivo.android.slitte.manager

import android.text.TextUtils
import com.Renrivo.android.extensions.getRequestId
import com.Renrivo.android.sdk.login.utils.Parser
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

internal class TokenRenewCallback(
    private val checkAgain: Boolean,
    private val manager: LoginManager
) : Callback {

    override fun onFailure(call: Call, ex: IOException) {
        // On a network failure, a validated clock starts the regular renew loop, while an
        // unvalidated one renews the token at once.
        val isSystemTimeCorrect = Preferences.exists(LoginManager.context, LoginManager.isSystemTimeValidatedPreference) && Preferences.getPreference(LoginManager.context, LoginManager.isSystemTimeValidatedPreference, false)
        val logData = LogstashData()
            .add("isSystemTimeCorrect", isSystemTimeCorrect)
            .add("checkAgain", checkAgain)
        logData.personId = manager.personID ?: "null"
        Log.w(LoginManager.TAG, ex, "ValidateToken. onFailure", logData)

        manager.checkedToken = true

        if (isSystemTimeCorrect) {
            manager.startRenewLoop()
        } else {
            manager.renewWebToken(true)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val logData = LogstashData()
            .add("code", response.code)
            .add("checkAgain", checkAgain)
        logData.personId = manager.personID ?: "null"

        val requestId = response.getRequestId()
        logData.add("requestId", requestId)
        logData.add("message", response.message)

        // This stays -1 when the Date header is missing, empty or unparsable, or parses to zero or
        // less, and every later use checks serverDate > 0.
        var serverDate: Long = -1

        val serverDateString = response.header("date")
        // Only headers are needed, so the response is closed early, while code and message stay
        // readable for the logic below.
        response.close()
        logData.add("serverDate", serverDateString)
        if (serverDateString != null && !TextUtils.isEmpty(serverDateString)) {
            try {
                val serverDateMs = Parser.parseHeaderTime(serverDateString)
                if (serverDateMs > 0) {
                    serverDate = serverDateMs
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(LoginManager.TAG, e, "Failed to get serverDate milliseconds", logData)
            }
        }

        if (response.code == 401) {
            // Token is invalid ==> renew immediately
            Log.w(LoginManager.TAG, "ValidateToken with 401")
            if (serverDate > 0) {
                manager.onServerDate(serverDate)
            }

            manager.checkedToken = true
            manager.renewWebToken(true)
            return
        }

        if (serverDate > 0) {
            manager.onServerDate(serverDate)
        }

        manager.checkedToken = true
        val isSystemTimeCorrect = Preferences.exists(LoginManager.context, LoginManager.isSystemTimeValidatedPreference) && Preferences.getPreference(LoginManager.context, LoginManager.isSystemTimeValidatedPreference, false)
        logData.add("isSystemTimeCorrect", isSystemTimeCorrect)
        if (response.code >= 300) {
            Log.w(LoginManager.TAG, "ValidateToken. StatusCode seems not ok.", logData)
        } else {
            Log.i(LoginManager.TAG, "ValidateToken. Token is valid.", logData)
        }

        // With an unvalidated clock and a known server date, the renew loop is stopped and a
        // server time loop starts from that date. For example, a positive parsed header leads to
        // stopRenewLoop(true) and then startServerTimeLoop with that value, while a missing header
        // falls back to startRenewLoop.
        if (!isSystemTimeCorrect) {
            if (serverDate > 0) {
                manager.stopRenewLoop(true)
                manager.startServerTimeLoop(serverDate)
            } else {
                manager.startRenewLoop()
            }
        } else {
            manager.startRenewLoop()
        }
    }
}
