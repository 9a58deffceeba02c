/*
 * Asks a backend to authenticate a heater over HTTP and reports the result through a
 * HeaterControlAuthResponse.Callback. executeAuth builds the URL from the call's device id, auth
 * type and QA flag. It then starts a worker thread that posts the request body with a bearer token
 * through a short-lived Volley queue and waits for the reply. A parsed reply goes to
 * onResponseReceived; failures are mapped to ProgressErrorType codes and sent through
 * callbackError. Callbacks run on that worker thread, except the multiSearch shortcut, which
 * answers on the caller's thread.
 */
package com.Renrivo.android.slitte.web.call.heater

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.HeaterControlCall
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.HeaterControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType.AUTHENTICATE_ERROR
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType.UNAUTHORIZED
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.loggerInterface.LogData
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets.UTF_8

class ChaynsHeaterOnlineAuthFactory {

    private val TAG = "ChaynsHeaterOnlineAuthFactory"

    private val AUTH_URL_PREFIX_QA = ""
    private val AUTH_URL_PREFIX_LIVE = ""

    private val gson = Gson()


    private fun getBackendUrlPrefix(qa: Boolean): String {
        return when (qa) {
            true -> AUTH_URL_PREFIX_QA
            else -> AUTH_URL_PREFIX_LIVE
        }
    }

    /**
     * Joins the backend prefix, "/id/", the heater id and the authType query, so heater id "h1"
     * with authType 2 gives prefix + "/id/h1?authType=2". The heater id is appended as given, with
     * no URL encoding.
     */
    private fun getAuthUrlByHeaterId(heaterId: String, authType: Int, qa: Boolean): String {
        val url = StringBuilder()
        url.append(getBackendUrlPrefix(qa))
        url.append("/id/")
        url.append(heaterId)
        url.append(getAuthQueryParameter(authType))
        return url.toString()
    }

    /**
     * A negative type such as -1 yields "?authType=-1".
     */
    private fun getAuthQueryParameter(authType: Int): String {
        val param = StringBuilder()
        param.append("?")
        param.append("authType")
        param.append("=")
        param.append(authType)
        return param.toString()
    }

    /**
     * Serializes requestBody with Gson and reparses the text as a JSONObject. It returns null when
     * there is no body or the conversion throws, logging a warning in the second case. A body that
     * serializes to a JSON array fails the reparse and also yields null.
     */
    private fun getJsonBody(call: HeaterControlCall): JSONObject? {
        if (call.requestBody != null) {
            try {
                val jsonString = gson.toJson(call.requestBody)
                return JSONObject(jsonString)
            } catch (e: Exception) {
                Log.w(TAG, "bikeControl, failed to parse requestBody to json")
            }
        }
        return null
    }

    fun executeAuth(call: HeaterControlCall, callback: HeaterControlAuthResponse.Callback) {
        // Multi-search calls skip authentication and get a null response at once.
        if (call.multiSearch) {
            callback.onResponseReceived(null)
            return
        }

        // only for QA
        if (call.qa) {
            // When the QA backend is chosen, the device id and the current user's names and ids
            // are logged as a warning.
            val data = LogData()
            data.add("heaterDeviceId", call.deviceId)
            data.add("firstName", LoginManager.getInstance()?.currentFirstName)
            data.add("lastName", LoginManager.getInstance()?.currentLastName)
            data.add("tobitUserID", LoginManager.getInstance()?.currentTobitUserId)
            data.add("personID", LoginManager.getInstance()?.currentPersonId)
            Log.w(TAG, "HeaterControl, QA-URL for authentication is used", data)
        }

        val url = getAuthUrlByHeaterId(call.deviceId, call.authType, call.qa)

        // Network work and parsing run here so the caller is not blocked. execStartMillis feeds
        // the execTime logged on success and in each catch block.
        val thread = Thread {
            val execStartMillis = System.currentTimeMillis()
            try {
                val accessToken = LoginManager.getInstance()?.currentToken
                // A null or empty token is rejected before any queue is built and reported as
                // AUTHENTICATE_ERROR.
                if (accessToken.isNullOrEmpty()) {
                    callback.onError(HeaterControlCall.HeaterControlResult.HeaterException(ProgressErrorType.AUTHENTICATE_ERROR.numVal, "no access token"))
                    return@Thread
                }

                Looper.prepare()
                val queue = Volley.newRequestQueue(SlitteApp.appContext)
                // The future serves as both listener and error listener. get() therefore returns
                // the parsed JSON, or throws ExecutionException wrapping the VolleyError.
                val future = RequestFuture.newFuture<JSONObject?>()

                // POST request carrying the user's access token as bearer authorization
                val jsonRequest = object : JsonObjectRequest(Request.Method.POST, url, getJsonBody(call) ?: JSONObject(), future, future) {
                    // Replaces the request's headers with only the bearer header, using the token
                    // checked above.
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = "Bearer $accessToken"
                        return headers
                    }
                }
                queue.add(jsonRequest)

                // Blocks for up to 15 seconds. A timeout throws TimeoutException, which reaches
                // the general Exception handler. The finally block stops this call's queue whether
                // get returns or throws.
                val resultJson = try {
                    future.get(15000L, TimeUnit.MILLISECONDS)
                } finally {
                    queue.stop()
                }
                // Turns the reply into text and parses it again with BaseUtil's Gson to map it
                // onto HeaterControlAuthResponse.
                val jsonElement = BaseUtil.gson.fromJson<JsonElement>(resultJson.toString(), JsonElement::class.java)
                val heaterControlAuthResponse = BaseUtil.gson.fromJson<HeaterControlAuthResponse>(jsonElement, HeaterControlAuthResponse::class.java)

                // If Gson maps the reply to null, it is reported as AUTHENTICATE_ERROR.
                if (heaterControlAuthResponse != null) {

                    val data = LogData()
                    val execTimeMillis = System.currentTimeMillis() - execStartMillis
                    data.add("execTime", "$execTimeMillis ms")
                    data.add("heaterControlAuthResponse", heaterControlAuthResponse.toString())
                    data.add("authType", call.authType)
                    Log.d(TAG, "heaterControl, auth OK", data)

                    callback.onResponseReceived(heaterControlAuthResponse)
                } else {
                    callbackError(callback, AUTHENTICATE_ERROR, "no auth response received")
                }

            } catch (executionException: ExecutionException) {
                // Status and body are read only from a VolleyError that carries a network
                // response. Otherwise netStatus stays -1 and errorMsg stays null.
                val cause = executionException.cause
                val data = LogData()
                val execTimeMillis = System.currentTimeMillis() - execStartMillis
                data.add("execTime", "$execTimeMillis ms")
                var errorMsg: String? = null
                var netStatus = -1

                if (cause is VolleyError && cause.networkResponse != null) {
                    netStatus = cause.networkResponse.statusCode
                    data.add("httpStatusCode", netStatus)
                    try {
                        errorMsg = String(cause.networkResponse.data, UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, e, "failed to parse errorMsg", data)
                    }
                }

                // 401 and 403 map to UNAUTHORIZED. 404, 409 and other 4xx codes map to
                // AUTHENTICATE_ERROR, using the decoded server body or else a default text, e.g.
                // "client error (httpStatus:422)" for 422. 503 always uses its fixed text.
                // Anything else, including -1, gets AUTHENTICATE_ERROR with an empty message. 404
                // and 409 are checked before the 400..499 range so they keep their own defaults.
                if (netStatus == 401 || netStatus == 403) {
                    Log.w(TAG, "heaterControlFactory, unauthorized", data)
                    callbackError(callback, UNAUTHORIZED, errorMsg ?: "unauthorized")
                } else if (netStatus == 404) {
                    Log.w(TAG, "heaterControlFactory, auth error", data)
                    callbackError(callback, AUTHENTICATE_ERROR, errorMsg ?: "not found (404)")
                } else if (netStatus == 409) {
                    Log.w(TAG, "heaterControlFactory, auth error", data)
                    callbackError(callback, AUTHENTICATE_ERROR, errorMsg ?: "conflict (409)")
                } else if (netStatus in 400..499) {
                    Log.w(TAG, "heater auth, client error", data)
                    callbackError(callback, AUTHENTICATE_ERROR, errorMsg ?: "client error (httpStatus:$netStatus)")
                } else if (netStatus == 503) {
                    Log.w(TAG, "heater auth, service unavailable", data)
                    callbackError(callback, AUTHENTICATE_ERROR, "service unavailable (503)")
                } else {
                    Log.w(TAG, executionException, "authenticateUser error, executionException", data)
                    callbackError(callback, AUTHENTICATE_ERROR)
                }

            } catch (e: JSONException) {
                val data = LogData()
                val execTimeMillis = System.currentTimeMillis() - execStartMillis
                data.add("execTime", "$execTimeMillis ms")
                Log.w(TAG, e, "invalid json body received", data)
                callbackError(callback, AUTHENTICATE_ERROR)
            } catch (e: Exception) {
                val data = LogData()
                val execTimeMillis = System.currentTimeMillis() - execStartMillis
                data.add("execTime", "$execTimeMillis ms")
                Log.w(TAG, e, "authenticateUser error", data)
                callbackError(callback, AUTHENTICATE_ERROR)
            }
        }
        thread.start()
    }

    /**
     * Wraps the type's numVal and the message, which defaults to an empty string, in a
     * HeaterException.
     */
    private fun callbackError(callback: HeaterControlAuthResponse.Callback, exType: ProgressErrorType, exMessage: String = "") {
        callback.onError(HeaterControlCall.HeaterControlResult.HeaterException(exType.numVal, exMessage))
    }
}
