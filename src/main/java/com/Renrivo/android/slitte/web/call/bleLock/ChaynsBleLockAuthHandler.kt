/*
 * Requests an unlock key for a BLE lock from a remote backend with an HTTP POST, and falls back to
 * a cached auth response when the request fails for any reason other than an authorization denial.
 * requestUnlockKey prunes the cache and wraps the caller's callback, then executeRemoteAuth builds
 * the URL from lockId or lockName. The request runs on a new thread with its own Volley queue and
 * waits up to 15 s. Successful responses are cached before being passed on, and failures are
 * mapped from HTTP status codes to ProgressErrorType values. Callbacks run on that worker thread,
 * except for the multi-device search case.
 */
package com.Renrivo.android.slitte.web.call.bleLock

import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BleLockActionBundle
import com.Renrivo.android.slitte.data.model.BleLockCachedEntry
import com.Renrivo.android.slitte.data.model.RemoteLockAuthResponse
import com.Renrivo.android.slitte.manager.LoginManager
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

 class ChaynsBleLockAuthHandler {
    val TAG = "ChaynsBleLockAuthHandler"

    /**
     * Used only to serialize cached entries for log output; the backend response is parsed with
     * BaseUtil.gson.
     */
    private val gson = Gson()

    /**
     * Entry point: the caller's callback fires once, with either a fresh response, a cached
     * response or an error.
     */
    fun requestUnlockKey(lockAction: BleLockActionBundle,
                         callback: RemoteLockAuthResponse.Callback) {

        // Expired entries are dropped on every call, before the request is sent.
        ChaynsBleLockCachingFactory.getInstance().removeExpiredEntries()

        executeRemoteAuth(lockAction, object: RemoteLockAuthResponse.Callback{
            override fun onResponseReceived(isMultiSearch: Boolean, response: RemoteLockAuthResponse?) {
                try {
                    // A null response (the multi-device search path) is never cached, and the
                    // bundle itself decides whether caching is allowed.
                    if (response != null && lockAction.useCacheEntryIsAllowed()) {
                        ChaynsBleLockCachingFactory.getInstance().addOrUpdateEntry(
                            BleLockCachedEntry(lockAction, response));
                    }
                    // Exceptions thrown by the caller's callback are caught and only logged, so
                    // they never reach the worker thread.
                    callback.onResponseReceived(isMultiSearch, response)
                } catch (e:Exception) {
                    Log.w(TAG, e, "onResponseReceived, onError exception")
                }
            }

            override fun onError(be: BleLockActionCall.BleLockActionResult.BleLockException?) {
                try {
                    // An UNAUTHORIZED error skips the cache, so a denial from the backend is not
                    // hidden by an earlier cached key; a null error still tries the cache.
                    if (be == null || be.exceptionType != ProgressErrorType.UNAUTHORIZED.numVal) {
                        // in case of an error while auth. we try to use a previously stored cached entry
                        val isUsed = useCachedEntryIfPossible(lockAction, callback)
                        if (isUsed) {
                            // used with success -> skip error-handling
                            return
                        }
                    }
                    callback.onError(be)
                } catch (e:Exception) {
                    Log.w(TAG, e, "requestUnlockKey, onError exception")
                }
            }
        })
    }

    /**
     * Returns true only when a valid entry was found and already delivered to the callback; its
     * reference time is refreshed first.
     */
    internal fun useCachedEntryIfPossible(lockAction: BleLockActionBundle,
                                          callback: RemoteLockAuthResponse.Callback) : Boolean {
        val validCachedEntry = ChaynsBleLockCachingFactory.getInstance().getValidCachedEntry(lockAction)
        if (validCachedEntry != null) {
            ChaynsBleLockCachingFactory.getInstance().updateReferenceTime(validCachedEntry)
            Log.i(TAG, "ble-lock, using cached entry", LogData().add("cachedEntry", gson.toJson(validCachedEntry)))
            // The multi-search flag comes from the bundle here, whereas a fresh remote response
            // always reports false.
            callback.onResponseReceived(lockAction.isMultiDeviceSearch, validCachedEntry.authResponse)
            return true
        }
        return false
    }

    /**
     * Completes asynchronously except for the multi-device search branch, which answers at once on
     * the caller's thread.
     */
    private fun executeRemoteAuth(lockAction: BleLockActionBundle, callback: RemoteLockAuthResponse.Callback) {
        val authUrl : String
        // lockId takes precedence: when both lockId and lockName are set, lockName is ignored.
        if (!lockAction.lockId.isNullOrEmpty()) {
            authUrl = getAuthUrlByLockId(
                    lockAction.lockId, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
        } else if (!lockAction.lockName.isNullOrEmpty()) {
            authUrl = getAuthUrlByLockName(
                    lockAction.lockName, lockAction.lockType, lockAction.setUnlockKey, lockAction.qa)
        } else if (ChaynsBleLockFactoryV2.isMultiDeviceSearch(lockAction.lockId, lockAction.lockName)) {
            callback.onResponseReceived(true, null)
            return
        } else {
            // neither lockId nor lockName given -> request is sent with an empty url
            authUrl = ""
        }


        // Each call gets its own thread, which blocks on the future below, so the calling thread
        // is never held up.
        Thread {
            var remoteLockAuthResponse: RemoteLockAuthResponse?
            var errorMsg: String? = null
            var httpStatusCode = -1;
            val execTimeStart = System.currentTimeMillis()
            var queue: RequestQueue? = null
            try {
                // Called once on this fresh thread; a second prepare on the same thread would
                // throw.
                Looper.prepare()
                // A new queue per request, stopped in the finally block on every path, early
                // returns included.
                queue = Volley.newRequestQueue(SlitteApp.appContext)
                val future: RequestFuture<JSONObject> = RequestFuture.newFuture();

                // The bundle's body string must be valid JSON; otherwise JSONException leads to an
                // INVALID_PARAMETER error.
                var requestBody = if (lockAction.requestBody != null) {
                    JSONObject(lockAction.requestBody)
                } else {
                    JSONObject()
                }

                //create POST request
                val postRequest: JsonObjectRequest =
                        object : JsonObjectRequest(Method.POST, authUrl, requestBody, future, future) {
                                    override fun getHeaders(): Map<String, String> {
                                        val headers: MutableMap<String, String> = HashMap()
                                        // The bearer token is read when Volley builds the headers,
                                        // not when the request object is created.
                                        headers["Authorization"] = "Bearer " + LoginManager.getInstance()!!.currentToken
                                        return headers
                                    }
                                }

                queue.add(postRequest);

                // Waits at most 15000 ms; a timeout throws TimeoutException, which the generic
                // catch reports as AUTHENTICATE_ERROR.
                val response: JSONObject = future.get(15000L, TimeUnit.MILLISECONDS);
                // The response is parsed into a JsonElement first and then mapped onto
                // RemoteLockAuthResponse.
                val jsonElement = BaseUtil.gson.fromJson(response.toString(), JsonElement::class.java)
                remoteLockAuthResponse = BaseUtil.gson.fromJson(jsonElement, RemoteLockAuthResponse::class.java)
                if (remoteLockAuthResponse == null) {
                    Log.w(TAG, "no auth response received")
                    val be = BleLockActionCall.BleLockActionResult.BleLockException(
                            ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "")
                    callback.onError(be)
                } else {
                    val msg = "execTime:  ${System.currentTimeMillis()-execTimeStart} ms, " +
                              "RemoteLockAuthResponse: $remoteLockAuthResponse"
                    Log.d(TAG, msg);
                    callback.onResponseReceived(false, remoteLockAuthResponse)
                }
            } catch (e: ExecutionException) {
                // RequestFuture wraps Volley failures in ExecutionException, so the HTTP details
                // live on the cause.
                val exceptionCause = e.cause;
                if (exceptionCause != null && exceptionCause is VolleyError) {
                    val volleyError:VolleyError = exceptionCause
                    if (volleyError.networkResponse != null) {
                        httpStatusCode = volleyError.networkResponse.statusCode
                        try {
                            // The response body, decoded as UTF-8, becomes the error message when
                            // decoding succeeds.
                            errorMsg = String(volleyError.networkResponse.data, charset("UTF-8"))
                        } catch (e:Exception) {
                            Log.w(TAG, e, "failed to parse errorMsg")
                        }
                        // 401 and 403 map to UNAUTHORIZED, the only code that requestUnlockKey
                        // will not replace with a cached entry.
                        if (httpStatusCode == 401 || httpStatusCode == 403) {
                            Log.w(TAG, "remoteLock, unauthorized (httpStatus: $httpStatusCode)")
                            val be = BleLockActionCall.BleLockActionResult.BleLockException(
                                    ProgressErrorType.UNAUTHORIZED.getNumVal(),
                                    if (errorMsg != null) errorMsg else "")
                            callback.onError(be)
                            return@Thread
                        } else if (httpStatusCode == 409) {
                            Log.w(TAG, "remoteLock, conflict (httpStatus: $httpStatusCode)")
                            val be = BleLockActionCall.BleLockActionResult.BleLockException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    if (errorMsg != null) errorMsg else "conflict (409)")
                            callback.onError(be)
                            return@Thread
                        } else if (httpStatusCode in 400..499) {
                            Log.w(TAG, "remoteLock, client error (httpStatus: $httpStatusCode)")
                            val be = BleLockActionCall.BleLockActionResult.BleLockException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    if (errorMsg != null) errorMsg else "client error (httpStatus:$httpStatusCode)" )
                            callback.onError(be)
                            return@Thread
                        } else if (httpStatusCode == 503) {
                            Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)")
                            val be = BleLockActionCall.BleLockActionResult.BleLockException(
                                    ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(),
                                    "service unavailable (503)")
                            callback.onError(be)
                            return@Thread
                        }
                    }
                }
                Log.w(TAG, e, "authenticateUser error , executionException",
                        LogData().add("info", "execTime:  ${System.currentTimeMillis()-execTimeStart} ms: , " +
                                      "httpStatusCode: $httpStatusCode"))
                val be = BleLockActionCall.BleLockActionResult.BleLockException(
                        ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "")
                callback.onError(be)
            } catch (e:JSONException) {
                Log.w(TAG, e, "invalid json body required",
                        LogData().add("info",  "execTime:  ${System.currentTimeMillis()-execTimeStart} ms"))
                val be = BleLockActionCall.BleLockActionResult.BleLockException(
                        ProgressErrorType.INVALID_PARAMETER.getNumVal(), "")
                callback.onError(be)
            } catch (e:Exception) {
                Log.w(TAG, e, "authenticateUser error",
                        LogData().add("info",  "execTime:  ${System.currentTimeMillis()-execTimeStart} ms"))
                val be = BleLockActionCall.BleLockActionResult.BleLockException(
                        ProgressErrorType.AUTHENTICATE_ERROR.getNumVal(), "")
                callback.onError(be)
            } finally {
                queue?.stop()
            }
        }.start();
    }

    /**
     * Example: lockId "abc", lockType 1, setUnlockKey true, qa false gives the prod prefix +
     * "/id/abc/open?lockType=1&setUnlockKey=true"; lockId is inserted without URL encoding.
     */
    private fun getAuthUrlByLockId(lockId:String, lockType:Int, setUnlockKey:Boolean, qa:Boolean): String {
        return getRemoteLockBackendUrlPrefix(qa) + "/id/" + lockId + "/open" +
                getAuthQueryParameter(lockType, setUnlockKey);
    }

    /**
     * Same layout as the id variant with "/name/" as the path segment; lockName is also inserted
     * unencoded.
     */
    private fun getAuthUrlByLockName(lockName:String, lockType:Int, setUnlockKey:Boolean, qa:Boolean) : String {
        return getRemoteLockBackendUrlPrefix(qa) + "/name/" + lockName + "/open" +
                getAuthQueryParameter(lockType, setUnlockKey)
    }

    /**
     * Builds the query string, or returns "" when there is nothing to add: lockType 0 with
     * setUnlockKey false gives "", and lockType 2 with false gives "?lockType=2".
     */
    private fun getAuthQueryParameter(lockType:Int, setUnlockKey:Boolean) : String {
        var queryParam = "?"
        if (lockType != LOCK_TYPE__BOTH) {
            queryParam += "lockType=" + lockType
        }
        if (setUnlockKey) {
            // The separator is added only when lockType was already appended, i.e. when the string
            // is longer than "?".
            if (queryParam.length > 1) {
                queryParam += "&"
            }
            queryParam += "setUnlockKey=" + setUnlockKey
        }
        return if (queryParam.length > 1) queryParam else ""
    }

    /**
     * qa selects the QA host; both hosts share the same path prefix.
     */
    private fun getRemoteLockBackendUrlPrefix(qa: Boolean): String {
        if (qa) {
            return "https://qa.backend.example/RemoteLockBackend/v1.0/lock"
        } else {
            return "https://api.backend.example/RemoteLockBackend/v1.0/lock"
        }
    }

    companion object {
        val tobitUserId: Int?
            get() {
                return LoginManager.getInstance().currentTobitUserId
            }

        val isOffline: Boolean
            get() {
                return !NetworkUtils.isNetworkAvailable()
            }

        /**
         * Type 0 is left out of the query entirely; every other value is sent as given.
         */
        val LOCK_TYPE__BOTH : Int= 0
        val LOCK_TYPE__UAC : Int = 1
        val LOCK_TYPE__SHARING : Int = 2

    }
}
