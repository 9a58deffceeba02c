/*
 * Posts a set of detected beacons as JSON to a fixed endpoint and hands the server's array of
 * beacon location responses back through a Callback. The public sendDetectedBeacons serializes the
 * request with Gson, then starts a background thread that queues an authorized POST on a shared
 * Volley queue and blocks on a RequestFuture for up to ten seconds. The reply is parsed, and each
 * response is stamped with the request's trigger and given the beacons that were sent. A finally
 * block then reports exactly one outcome, so callbacks from that path run on the background
 * thread, not the caller's.
 */
package com.Renrivo.android.slitte.manager.Beacon

import com.Renrivo.android.helpers.CustomJsonRequest
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.manager.LoginManager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.loggerInterface.LogData
import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BeaconLocationRequestHandler {

    /**
     * Implementers may override only onFinished to receive the outcome as a boolean, because
     * onSuccess and onError forward to it with true and false by default.
     */
    interface Callback {
        fun onSuccess(response: Array<BeaconLocationResponse>?) = onFinished(true)
        fun onError() = onFinished(false)
        /** For callers that only need the outcome. */
        fun onFinished(success: Boolean) {}
    }

    private val gson = Gson()

    /**
     * Public entry point that fixes the target to the companion's endpoint; the private overload
     * accepts any URL.
     */
    fun sendDetectedBeacons(requestBody: BeaconLocationRequest, parseResponseRequired: Boolean, callback: Callback) = sendDetectedBeacons(requestBody, requestBeaconActionUrl, parseResponseRequired, callback)

    private fun sendDetectedBeacons(requestBody: BeaconLocationRequest, url: String, parseResponseRequired: Boolean, callback: Callback) {
        val logdata = LogData()
        try {
            val jsonBodyStr = gson.toJson(requestBody)
            // Round-tripping through a string turns the Gson output into the JSONObject that the
            // request needs; a JSONException here reaches the catch below and calls onError before
            // any thread starts.
            val jsonBody = JSONObject(jsonBodyStr)
            logdata.add("jsonBodyStr", jsonBodyStr)

            // the request blocks while waiting, so it runs on its own thread
            object : Thread() {
                override fun run() {
                    // Both locals are read in the finally block, which uses them to choose between
                    // onSuccess and onError.
                    var serverValid = false
                    var parsedResponse: Array<BeaconLocationResponse>? = null

                    try {
                        val startTime = System.currentTimeMillis()
                        try {
                            // All calls share one request queue.
                            val reqQueue = sharedRequestQueue
                            val futureResponse = RequestFuture.newFuture<JSONArray>()
                            reqQueue.add(
                                object : CustomJsonRequest(Request.Method.POST, url, jsonBody, futureResponse, futureResponse) {
                                    override fun getHeaders(): Map<String, String> {
                                        val headers = HashMap<String, String>()
                                        // The token is read when Volley asks for the request
                                        // headers, so each send uses whatever token is current at
                                        // that moment.
                                        val token = LoginManager.getInstance()?.currentToken
                                        headers["Authorization"] = "Bearer $token"
                                        return headers
                                    }
                                })

                            // Waiting for Response
                            val beaconResponse = futureResponse.get(10000, TimeUnit.MILLISECONDS)

                            // Success verification
                            try {
                                val rawResponse = beaconResponse.toString()
                                // When parsing is not required, the call counts as successful as
                                // soon as a reply arrives, even if parsing below throws; when it
                                // is required, serverValid only turns true after a parse succeeds.
                                serverValid = !parseResponseRequired

                                // Try Parse response to BeaconLocationResponse
                                if (rawResponse.isNotEmpty()) {
                                    val element: JsonElement = gson.fromJson(rawResponse, JsonElement::class.java)
                                    logdata.add("respStr", rawResponse)
                                    parsedResponse = gson.fromJson(element, Array<BeaconLocationResponse>::class.java!!)

                                    if (parsedResponse.isEmpty()) {
                                        Log.v(TAG, "no beacon response received", logdata)
                                    } else {
                                        logdata.add("execTimeOk", "${System.currentTimeMillis() - startTime} ms")
                                        Log.v(TAG, "request finished", logdata)
                                    }
                                    serverValid = true
                                }
                            } catch (e: Exception) {
                                // The parse failure is only logged when parsing was required;
                                // otherwise it stays silent and onSuccess later receives a null
                                // array.
                                if (parseResponseRequired) {
                                    Log.w(TAG, e, "failed to parse response", logdata)
                                }
                            }
                        } catch (e: ExecutionException) {
                            logdata.add("execTimeErr", "${System.currentTimeMillis() - startTime} ms")
                            val cause = e.cause
                            // The status code only selects the log message; 401, 403, 503 and
                            // every other failure all leave serverValid false and end in onError.
                            if (cause is VolleyError && cause.networkResponse != null) {
                                val statusCode = cause.networkResponse.statusCode
                                logdata.add("httpStatusCode", statusCode)
                                if (statusCode == 401 || statusCode == 403) {
                                    // no permission
                                    Log.w(TAG, "unauthorized", logdata)
                                } else if (statusCode == 503) {
                                    Log.w(TAG, "server is unavailable (can't exec auth)", logdata)
                                } else {
                                    Log.w(TAG, e, "authenticateUser error", logdata)
                                }
                            } else {
                                Log.w(TAG, e, "authenticateUser error", logdata)
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, e, "authenticateUser error", logdata)
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, e, "authenticateUser error , unhandled exception", logdata)
                    } finally {
                        // Runs whatever happened above, so every started thread calls exactly one
                        // of onSuccess or onError.
                        if (serverValid) {
                            if (parsedResponse != null) {
                                // set trigger and event type on each response
                                try {
                                    for (response in parsedResponse) {
                                        // The trigger is resolved from the request's raw value on
                                        // every response; if this or the event-type step throws,
                                        // the loop stops, the error is logged and onSuccess still
                                        // fires with the responses handled so far.
                                        response.trigger = BeaconLocationRequest.Trigger.getByVal(requestBody.trigger)

                                        val mBeacons = requestBody.beacons
                                        // Each response is given the full array of beacons that
                                        // was sent in the request.
                                        response.setEventTypeByBeaconsFound(mBeacons.toTypedArray())
                                    }
                                } catch (e: Exception) {
                                    Log.w(TAG, e, "set response values error", logdata)
                                }
                            }

                            // Serializes the possibly null array with the shared Gson from
                            // BaseUtil for verbose logging before the callback.
                            Log.v(TAG, BaseUtil.gson.toJson(parsedResponse))
                            callback.onSuccess(parsedResponse)
                        } else {
                            callback.onError()
                        }
                    }
                }
            }.start()
        } catch (e: JSONException) {
            Log.w(TAG, e, "sendDetectedBeacons, parse json failed", logdata)
            callback.onError()
        } catch (e: Exception) {
            // Any other failure before the thread starts also ends in onError, which here runs on
            // the caller's own thread.
            Log.w(TAG, "request authentication...", logdata)
            callback.onError()
        }

    }

    companion object {
        val TAG = "BeaconLocationRequestHandler"
        private val requestBeaconActionUrl = "https://webapi.vendor.example/BeaconAdministration/v1/beaconaction"
        /**
         * The queue is created on first use with the application context and then reused for every
         * request.
         */
        private val sharedRequestQueue by lazy { Volley.newRequestQueue(SlitteApp.appContext) }
    }
}
