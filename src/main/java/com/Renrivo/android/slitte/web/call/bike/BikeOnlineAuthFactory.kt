/*
 * Authenticates a bike action against a sharing backend. executeAuth wraps the caller's callback
 * in ExecuteAuthCallback and passes it to executeAuthInner. That method prunes expired cache
 * entries, skips multi-search actions and builds a validate URL from the bike id, auth type and qa
 * flag. It then posts the action's body with a bearer token on a new thread. A parsed
 * BikeControlAuthResponse goes to onResponseReceived, while a missing token, an empty result, HTTP
 * errors, timeouts and parse failures become BikeException values for onError.
 * useCachedEntryIfPossible is a separate entry point that answers from BikeCachingFactory without
 * any network call, and callers decide when to try it.
 */
package com.Renrivo.android.slitte.web.call.bike

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BikeControlCall.BikeControlCallResult
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BikeActionBundle
import com.Renrivo.android.slitte.data.model.BikeControlAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.loggerInterface.LogData
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

class BikeOnlineAuthFactory {
    /**
     * Log tag used by every log call in this class.
     */
    val TAG = "BikeOnlineAuthFactory"

    private val AUTH_URL_PREFIX_QA =
        "https://qa.sharing-backend.example/eSharingBackend/v1.0/booking/validate"
    private val AUTH_URL_PREFIX_LIVE =
        "https://live.sharing-backend.example/eSharingBackend/v2.0/booking/validate"

    /**
     * Used only to serialize a cached entry for the debug log; response parsing uses BaseUtil.gson
     * instead.
     */
    private val gson = Gson()

    /**
     * The qa flag alone picks the backend; the two prefixes also differ in API version path.
     */
    private fun getSharingBackendUrlPrefix(isQa: Boolean) =
        if (isQa) AUTH_URL_PREFIX_QA else AUTH_URL_PREFIX_LIVE

    /**
     * With bikeId "B1", authType 2 and isQa false, the result is the live prefix followed by
     * "/id/B1?authType=2"; a null bikeId is inserted by the string template as the text "null".
     */
    private fun getAuthUrlByBikeId(bikeId: String?, authType: Int, isQa: Boolean): String {
        return getSharingBackendUrlPrefix(isQa)
            .plus("/id/$bikeId")
            .plus(getAuthQueryParameter(authType))
    }

    private fun getAuthQueryParameter(authType: Int) = "?authType=$authType"


    fun executeAuth(
        bikeAction: BikeActionBundle,
        callback: BikeControlAuthResponse.Callback,
    ) {
        // The wrapper receives this factory and the action, so whatever ExecuteAuthCallback does
        // with the result happens before or instead of reaching the caller's callback.
        executeAuthInner(bikeAction, ExecuteAuthCallback(bikeAction, callback, this))
    }

    /**
     * Returns true only when BikeCachingFactory has a valid entry for the action; the callback is
     * then answered synchronously on the caller's thread. On false the callback is not touched and
     * the caller must start a network auth itself.
     */
    fun useCachedEntryIfPossible(
        bikeAction: BikeActionBundle,
        callback: BikeControlAuthResponse.Callback
    ): Boolean {
        val validCachedEntry = BikeCachingFactory.getInstance().getValidCachedEntry(bikeAction)
        if (validCachedEntry != null) {
            // Refreshes the entry's reference time before answering.
            BikeCachingFactory.getInstance().updateReferenceTime(validCachedEntry)
            val logData = LogData().apply {
                add("cachedEntry", gson.toJson(validCachedEntry))
            }
            Log.d(TAG, "bike factory, using cached entry", logData)

            callback.onResponseReceived(validCachedEntry.authResponse)
            return true
        }
        return false
    }

    private fun executeAuthInner(
        bikeAction: BikeActionBundle,
        callback: BikeControlAuthResponse.Callback,
    ) {

        // Runs on every auth attempt, multi-search included, before any early return.
        BikeCachingFactory.getInstance().removeExpiredEntries()

        // no auth request for multiSearch
        if (bikeAction.isMultiSearch) {
            // Answered synchronously on the caller's thread with a null response, unlike every
            // other outcome here.
            callback.onResponseReceived(null)
            return
        }

        // QA requests are logged as warnings together with the current user's identity so they
        // stand out in logs.
        if (bikeAction.qa) {
            val logData = LogData().apply {
                add("firstName", LoginManager.getInstance().currentFirstName)
                add("lastName", LoginManager.getInstance().currentLastName)
                add("tobitUserID", LoginManager.getInstance().currentTobitUserId)
                add("personID", LoginManager.getInstance().currentPersonId)
            }
            Log.w(TAG, "BikeControl, QA-URL for authentication is used", logData)
        }

        val authUrlByBikeId = getAuthUrlByBikeId(
            bikeId = bikeAction.bikeId,
            authType = bikeAction.authType,
            isQa = bikeAction.qa,
        )

        // Every remaining callback, success or error, is invoked on this background thread, never
        // on the main thread.
        Thread {
            val startTime = System.currentTimeMillis()
            var queue: RequestQueue? = null
            try {
                val accessToken = LoginManager.getInstance().currentToken
                // Checked before the Looper and queue are created, so queue stays null and the
                // finally block has nothing to stop.
                if (accessToken.isNullOrEmpty()) {
                    callback.onError(
                        BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                            "no access token",
                        )
                    )
                    return@Thread
                }

                // Prepares a Looper for this worker thread before the request queue is created.
                Looper.prepare()
                queue = Volley.newRequestQueue(SlitteApp.appContext)

                val future = RequestFuture.newFuture<JSONObject>()

                // An action without a body still posts an empty JSON object.
                val requestBody = bikeAction.requestBody ?: JSONObject()

                queue.add(object :
                    JsonObjectRequest(Request.Method.POST, authUrlByBikeId, requestBody, future, future) {
                    // The token captured before the request replaces all default headers; no other
                    // headers are sent.
                    override fun getHeaders(): MutableMap<String, String> {
                        val headers: MutableMap<String, String> = HashMap()
                        headers["Authorization"] = "Bearer $accessToken"
                        return headers
                    }
                })

                // this will block, so execute it in some kind of background thread
                val response = future.get(15000, TimeUnit.MILLISECONDS) as JSONObject

                // parse the json object into a JsonElement first, then into the auth response
                val jsonElement = BaseUtil.gson
                    .fromJson(response.toString(), JsonElement::class.java)
                val bikeControlAuthResponse = BaseUtil.gson
                    .fromJson(jsonElement, BikeControlAuthResponse::class.java)

                // Covers a parse that yields no object; the caller gets an AUTHENTICATE_ERROR
                // rather than a null response.
                if (bikeControlAuthResponse == null) {
                    callback.onError(
                        BikeControlCallResult.BikeException(
                            ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                            "no auth response received",
                        )
                    )
                    return@Thread
                }

                // execTime spans from thread start to parse completion, including token lookup and
                // queue setup.
                val logData = LogData().apply {
                    add("execTime", "${System.currentTimeMillis() - startTime} ms")
                    add("BikeControlAuthResponse", bikeControlAuthResponse.toString())
                    add("authType", bikeAction.authType)
                }
                Log.d(TAG, "bikeControl, auth OK", logData)
                // If the callback itself throws, the generic catch below also runs and calls
                // onError after this.
                callback.onResponseReceived(bikeControlAuthResponse)
            } catch (exception: ExecutionException) {
                // Volley failures surface from future.get wrapped in ExecutionException, with the
                // VolleyError as cause.
                val cause = exception.cause
                val logData = LogData().apply {
                    add("execTime", "${System.currentTimeMillis() - startTime} ms")
                }

                if (cause != null && cause is VolleyError) {
                    // Without a network response, for example when no HTTP reply arrived, control
                    // falls through to the generic error below.
                    if (cause.networkResponse != null) {
                        val statusCode = cause.networkResponse.statusCode
                        logData.add("httpStatusCode", statusCode)

                        var errorMsg: String? = null
                        try {
                            // The server's body text becomes the error message where present; a
                            // decoding failure only logs and leaves errorMsg null so the defaults
                            // apply.
                            errorMsg = String(cause.networkResponse.data, charset("utf-8"))
                        } catch (e: java.lang.Exception) {
                            Log.w(TAG, e, "failed to parse errorMsg", logData)
                        }

                        // The specific 401/403/404/409 checks must stay ahead of the 400..499
                        // range or their messages and the UNAUTHORIZED type would be lost.
                        if (statusCode == 401 || statusCode == 403) {
                            Log.w(TAG, "bikeControlFactory, unauthorized", logData)
                            callback.onError(
                                BikeControlCallResult.BikeException(
                                    ProgressErrorType.UNAUTHORIZED.getNumVal(),
                                    errorMsg ?: "unauthorized",
                                )
                            )
                            return@Thread
                        } else if (statusCode == 404) {
                            Log.w(TAG, "bikeControlFactory, auth error", logData)
                            callback.onError(
                                BikeControlCallResult.BikeException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    errorMsg ?: "not found (404)",
                                )
                            )
                            return@Thread
                        } else if (statusCode == 409) {
                            Log.w(TAG, "bikeControlFactory, auth error", logData)
                            callback.onError(
                                BikeControlCallResult.BikeException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    errorMsg ?: "conflict (409)",
                                )
                            )
                            return@Thread
                        } else if (statusCode in 400..499) {
                            Log.w(TAG, "bike auth, client error", logData)
                            callback.onError(
                                BikeControlCallResult.BikeException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    errorMsg ?: "client error (httpStatus:${statusCode})",
                                )
                            )
                            return@Thread
                        } else if (statusCode == 503) {
                            Log.w(TAG, "bike auth, service unavailable", logData)
                            callback.onError(
                                BikeControlCallResult.BikeException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    "service unavailable (503)",
                                )
                            )
                            return@Thread
                        }
                    }
                }
                // Reached for non-Volley causes, missing responses and unmapped status codes.
                Log.w(TAG, exception, "authenticateUser error, executionException", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                        ""
                    )
                )
            } catch (exception: JSONException) {
                val logData = LogData().apply {
                    add("execTime", "${System.currentTimeMillis() - startTime} ms")
                }
                Log.w(TAG, exception, "invalid json body received", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                        "",
                    )
                )
            } catch (exception: Exception) {
                // Also catches the TimeoutException thrown when no answer arrives within the 15000
                // ms wait.
                val logData = LogData().apply {
                    add("execTime", "${System.currentTimeMillis() - startTime} ms")
                }
                Log.w(TAG, exception, "authenticateUser error", logData)
                callback.onError(
                    BikeControlCallResult.BikeException(
                        ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                        ""
                    )
                )
            } finally {
                // Stops the per-call queue on every exit path.
                queue?.stop()
            }
        }.start()
    }
}
