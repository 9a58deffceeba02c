/*
 * Registers a lock with the remote lock backend and then programs it over BLE, reporting each
 * stage to a chayns call callback. assembleLock checks the id and name, then createOrGetLock
 * starts a worker thread that looks the lock up by id and falls back to creating it. Both of those
 * requests go through doRemoteLockBackendPostRequest, which blocks on a Volley future and
 * validates the returned keys. With the unlock and auth keys it builds a DeviceCommand for the
 * ViansLock module, runs it on the shared device control instance and maps library progress events
 * to result progress types. When the command finishes, the lock's fingerprint and NFC flags are
 * patched into the backend before the final result is delivered, and failures become ERROR results
 * through returnErrorCallback.
 */
package com.Renrivo.android.slitte.web.call

import android.os.Looper

import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult
import com.Renrivo.android.chayns.calls.action.general.AssembleViansLockCall.AssembleViansLockResult.BleLockException
import com.Renrivo.android.chayns.calls.action.general.BleLockActionCall.BleLockActionResult
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse
import com.Renrivo.android.slitte.data.model.RemoteLockCreateResponse.CreateLockCallback
import com.Renrivo.android.slitte.data.model.RemoteLockPatchResponse.PatchLockCallback
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.web.call.bleLock.ChaynsBleLockFactoryV2
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.Volley
import com.facebook.internal.Utility.isNullOrEmpty
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleMatchMode
import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.enums.BleScanMode
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType
import com.renrivo.labs.deviceControlLibrary.DeviceProgress
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.vianslock.ViansLockState.ViansLockData
import com.renrivo.loggerInterface.LogData

import java.util.HashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no per-call fields: each assembleLock call holds its lock id, keys and callback in
 * closures. The only members shared between calls are the companion request queue, the backend URL
 * prefix and the command settings.
 */
class ChaynsViansLockAssembleFactory(private val chaynsBleDevicesFactory: ChaynsBleDevicesFactory) {

    private val TAG = "ChaynsViansLockAssembleFactory"

    /**
     * The queue is created lazily on the first backend request from SlitteApp.appContext, so the
     * app context must be available by then.
     */
    private companion object {
        /** One queue shared by all backend requests. */
        val backendRequestQueue: RequestQueue by lazy { Volley.newRequestQueue(SlitteApp.appContext) }
    }
    /**
     * Computed once when the factory is built; every endpoint path, such as /id/{lockId} or
     * /create, is appended to it.
     */
    private val authUrl = ChaynsBleLockFactoryV2.getRemoteLockBackendUrlPrefix(false)
    /**
     * Built once and passed unchanged into every DeviceCommand this factory creates.
     */
    private val moduleCommandSettings = DeviceCommandSettings(
        15000,
        15000,
        15000,
        10000,
        5,
        BleScanMode.LOW_LATENCY,
        BleMatchMode.AGGRESSIVE,
        5,
        false
    )

    /**
     * Reports through callback more than once: first LOCK_CREATED with both keys, then one result
     * per mapped BLE progress event, or an ERROR result from returnErrorCallback. It returns as
     * soon as the worker thread is started, so every result after parameter validation arrives
     * after this method has returned.
     */
    fun assembleLock(
        call: AssembleViansLockCall,
        callback: Callback<AssembleViansLockCall.AssembleViansLockResult?>
    ) {
        // Only catches what fails before the worker thread starts; failures in the backend and BLE
        // steps are handled inside the nested callbacks.
        try {
            // get params
            val lockId = call.getLockId();
            val lockName = call.getLockName();

            // Null and empty strings are both rejected; for example an empty lockName ends here
            // with INVALID_PARAMETER and no backend request is made.
            if (lockId == null || lockName == null || isNullOrEmpty(lockId) || isNullOrEmpty(
                    lockName
                )
            ) {
                returnErrorCallback(
                    callback,
                    ProgressErrorType.INVALID_PARAMETER,
                    "lockId or lockName is not set."
                )
                return
            }
            createOrGetLock(
                call.callingCode,
                lockId,
                lockName,
                object : CreateLockCallback {
                    // Failures from the create request arrive here with their own error type and
                    // message; a failed lookup first falls back to creating the lock.
                    override fun onError(lockException: BleLockException) {
                        returnErrorCallback(callback, lockException)
                    }

                    // Runs on the worker thread of createOrGetLock, and only after
                    // checkValidLockData has accepted the response, so both keys are present with
                    // lengths 6 and 24.
                    override fun onResponseReceived(response: RemoteLockCreateResponse) {
                        try {
                            val unlockKey: String = response.getUnlockKey()
                            val authKey: String = response.getAuthKey()
                            val moduleType = ModuleType.ViansLock
                            // The return inside run leaves onResponseReceived, so no command is
                            // built and no LOCK_CREATED result is sent when the instance is
                            // missing.
                            val deviceControlAppInstance =
                                chaynsBleDevicesFactory.deviceControlAppInstance ?: run {
                                    returnErrorCallback(
                                        callback,
                                        ProgressErrorType.UNHANDLED_EXCEPTION,
                                        "device control instance is not initialized"
                                    )
                                    return
                                }
                            val moduleSettings = deviceControlAppInstance.getModule(moduleType).settings

                            // don't validate booking.
                            moduleSettings.validateBookingUrl = ""
                            // Throws if LoginManager has no instance; that is caught below and
                            // reported as UNHANDLED_EXCEPTION.
                            val booking: DeviceBooking = getBleLockModuleBooking(lockId, lockName)
                            val settings: DeviceCommandSettings = moduleCommandSettings
                            // The action codes and the fixed first value are passed to the library
                            // unchanged; the keys from the backend response fill the second and
                            // third actions.
                            val actions = arrayOf<DeviceAction>(
                                DeviceAction(
                                    300,
                                    "123456"
                                ),
                                DeviceAction(
                                    302,
                                    unlockKey
                                ),
                                DeviceAction(
                                    303,
                                    authKey
                                ),
                                DeviceAction(
                                    304,
                                    1
                                )
                            )
                            val cmd = DeviceCommand(moduleType, booking, settings, actions)
                            val result = AssembleViansLockResult()
                            result.unlockKey = unlockKey
                            result.authKey = authKey
                            result.progressType = AssembleViansLockResult.ProgressType.LOCK_CREATED
                                .ordinal

                            // Delivered before executeCommand starts, so the caller holds the keys
                            // even if the BLE steps later fail; any error after this point arrives
                            // as a further result on the same callback.
                            callback.callback(result)
                            // The listener can run many times; each mapped event builds a new
                            // result object instead of reusing the LOCK_CREATED one.
                            deviceControlAppInstance.executeCommand(cmd) { progress: DeviceProgress? ->
                                if (progress == null) {
                                    return@executeCommand
                                }
                                Log.v(
                                    TAG,
                                    "executeCommand, progressType: " + progress.progressType
                                )
                                val progressType: ProgressType? = progress.progressType
                                val newProgressType: AssembleViansLockResult.ProgressType
                                // Both ON_CONNECTED and ON_CONNECTION_READY map to CONNECTED, so
                                // the caller may see CONNECTED twice; any unlisted type, including
                                // null, produces no callback at all.
                                when (progressType) {
                                    ProgressType.ON_CONNECTED -> newProgressType =
                                        AssembleViansLockResult.ProgressType.CONNECTED
                                    ProgressType.ON_CONNECTION_READY -> newProgressType =
                                        AssembleViansLockResult.ProgressType.CONNECTED
                                    ProgressType.ON_COMMAND_ERROR -> newProgressType =
                                        AssembleViansLockResult.ProgressType.ERROR
                                    ProgressType.ON_SCAN_STARTED -> newProgressType =
                                        AssembleViansLockResult.ProgressType.SEARCHING
                                    ProgressType.ON_COMMAND_FINISHED -> newProgressType =
                                        AssembleViansLockResult.ProgressType.COMMAND_EXECUTED
                                    ProgressType.ON_DEVICE_FOUND -> newProgressType =
                                        AssembleViansLockResult.ProgressType.FOUND
                                    ProgressType.ON_CONNECTING -> newProgressType =
                                        AssembleViansLockResult.ProgressType.CONNECTING
                                    else -> return@executeCommand
                                }
                                // A found lock is only accepted when its ViansLockData reports
                                // pairingMode true. Missing device data or a null pairingMode
                                // leaves the flag false, and the listener throws DeviceException
                                // with PAIRING_BUTTON_NOT_PRESSED instead of reporting FOUND.
                                if (progressType == ProgressType.ON_DEVICE_FOUND) {
                                    var pairingButtonPressed = false
                                    if (progress.device?.data != null) {
                                        val viaDevice = progress.device.data as ViansLockData
                                        if (viaDevice.pairingMode != null) {
                                            pairingButtonPressed = viaDevice.pairingMode == true
                                        }
                                    }
                                    if (!pairingButtonPressed) {
                                        throw DeviceException(
                                            ProgressErrorType.PAIRING_BUTTON_NOT_PRESSED,
                                            "the pairing button was not pressed"
                                        )
                                    }
                                }
                                // An exception is attached only to ERROR results that carry a
                                // device exception; its message falls back to the exception type's
                                // name, and every other progress type leaves lockException null.
                                var ex: BleLockException? = null
                                val exception = progress.deviceException
                                if (newProgressType == AssembleViansLockResult.ProgressType.ERROR && exception != null) {
                                    ex = BleLockException(
                                        exception.exceptionType.numVal,
                                        exception.message
                                            ?: exception.exceptionType.toString()
                                    )
                                }
                                // Every progress result repeats both keys, so the caller can read
                                // them from any stage.
                                val result = AssembleViansLockResult()
                                result.unlockKey = unlockKey
                                result.authKey = authKey
                                result.progressType = newProgressType.ordinal
                                result.lockException = ex
                                // COMMAND_EXECUTED is held back until the backend PATCH finishes;
                                // every other type is forwarded at once.
                                if (newProgressType == AssembleViansLockResult.ProgressType.COMMAND_EXECUTED) {
                                    // When the device has no ViansLockData both flags stay null;
                                    // updateLock then calls onSuccess without any request and the
                                    // result is delivered with null flags.
                                    val lockData = progress.device.data as ViansLockData?
                                    result.fingerprintSupported = if (lockData != null) lockData.fingerprintSupported else null
                                    result.nfcSupported = if (lockData != null) lockData.nfcSupported else null
                                    updateLock(
                                        lockId,
                                        result.fingerprintSupported,
                                        result.nfcSupported,
                                        object : PatchLockCallback {
                                            // A failed PATCH replaces the COMMAND_EXECUTED result
                                            // with an ERROR result using the custom code -1, even
                                            // though the BLE command itself finished.
                                            override fun onError(e: BleLockException?) {
                                                returnErrorCallback(
                                                    callback,
                                                    CustomProgressErrorType.UpdateFeatureFlagsFailed.numVal,
                                                    "failed to set fingerprintSupported and nfcSupported in backend"
                                                )
                                            }

                                            override fun onSuccess() {
                                                callback.callback(result)
                                            }
                                        })
                                } else {
                                    callback.callback(result)
                                }
                            }
                        } catch (e: Exception) {
                            // Catches failures while building or starting the command, for example
                            // a missing login instance in getBleLockModuleBooking, and reports
                            // them as UNHANDLED_EXCEPTION.
                            returnErrorCallback(
                                callback,
                                ProgressErrorType.UNHANDLED_EXCEPTION,
                                "exception in chaynsCall: " + e.message
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            returnErrorCallback(
                callback,
                ProgressErrorType.UNHANDLED_EXCEPTION,
                "exception in chaynsCall: " + e.message
            )
        }
    }

    /**
     * The overloads chain down to the Int variant, which is the only one that builds and sends a
     * result.
     */
    private fun returnErrorCallback(
        callback: Callback<AssembleViansLockResult?>,
        exception: BleLockException
    ) {
        returnErrorCallback(callback, exception.exceptionType, exception.message)
    }

    private fun returnErrorCallback(
        callback: Callback<AssembleViansLockResult?>,
        exType: ProgressErrorType,
        exMessage: String?
    ) {
        returnErrorCallback(callback, exType.numVal, exMessage)
    }

    /**
     * Each error result carries no keys, only the ERROR progress ordinal and a BleLockException
     * with the numeric type and message; the same type and message are logged as a warning first.
     */
    private fun returnErrorCallback(
        callback: Callback<AssembleViansLockResult?>,
        exType: Int,
        exMessage: String?
    ) {
        val result = AssembleViansLockResult()
        result.progressType = BleLockActionResult.ProgressType.ERROR.ordinal
        result.lockException = BleLockException(exType, exMessage)
        val data = LogData()
        data.add("exType", exType)
        data.add("exMessage", exMessage)
        Log.w(TAG, "returnErrorCallback", data)
        callback.callback(result)
    }

    /**
     * Creates a booking object from the specified parameters to be used by the vians lock sdk.
     */
    private fun getBleLockModuleBooking(lockId: String, lockName: String): DeviceBooking {
        // The current login token is read when this runs, so the booking carries whatever token is
        // active when the backend response arrives; the other fixed values are passed through as
        // given.
        return DeviceBooking(
            "1",
            lockId,
            lockName,
            LoginManager.getInstance()!!.currentToken,
            1,
            2
        )
    }

    /**
     * Returns at once; the lookup and any create request run one after another on a new thread,
     * and the given callback is invoked from that thread.
     */
    private fun createOrGetLock(
        callingCode: String?,
        lockId: String,
        lockName: String,
        callback: CreateLockCallback
    ) {
        // look up the lock in the backend, create it if the lookup fails
        val handlerThread: Thread = object : Thread() {
            // Each call creates a fresh thread, so Looper.prepare runs only once on it, before the
            // blocking requests.
            override fun run() {
                try {
                    Looper.prepare()
                    // The GET by id goes through the same helper as the create POST, so an
                    // existing lock's data passes through checkValidLockData in the same way.
                    doRemoteLockBackendPostRequest(
                        Request.Method.GET,
                        "/id/$lockId",
                        null,
                        object : CreateLockCallback {
                            // Any lookup failure, whether a 404, a timeout or key data that fails
                            // validation, leads to a create attempt; only the create request's
                            // outcome reaches the caller.
                            override fun onError(lockException: BleLockException?) {
                                createLock(callingCode, lockId, lockName, callback)
                            }

                            override fun onResponseReceived(response: RemoteLockCreateResponse?) {
                                callback.onResponseReceived(response);
                            }
                        })
                } catch (e: Exception) {
                    // Reached only by exceptions that escape the helper or createLock; the message
                    // falls back to an empty string when the exception has none.
                    callback.onError(
                        BleLockException(
                            ProgressErrorType.UNHANDLED_EXCEPTION.numVal,
                            e.message ?: ""
                        )
                    )
                }
            }
        }
        handlerThread.start()
    }

    /**
     * Runs on the calling thread and blocks for up to 15 seconds while waiting for the response;
     * within this class it is only called from the worker thread of createOrGetLock.
     */
    fun createLock(
        callingCode: String?,
        lockId: String?,
        lockName: String?,
        callback: CreateLockCallback
    ) {
        // The lock name is sent twice, as LockName and as ShowName. JSONObject.put with a null
        // value drops the key, so a null callingCode is simply left out of the body.
        val body = JSONObject()
        body.put("LockId", lockId)
        body.put("LockName", lockName)
        body.put("ShowName", lockName)
        body.put("CallingCode", callingCode)
        body.put("DeviceType", 4)
        body.put("PasswordSet", true)
        doRemoteLockBackendPostRequest(Request.Method.POST, "/create", body, callback)
    }

    /**
     * Only the flags that are known are sent. For example fingerprintSupported true with
     * nfcSupported null gives the body {"FingerprintSupported":true}; with both null no request is
     * made and onSuccess runs on the current thread.
     */
    @Throws(JSONException::class)
    private fun updateLock(
        lockId: String,
        fingerprintSupported: Boolean?,
        nfcSupported: Boolean?,
        callback: PatchLockCallback
    ) {
        if (fingerprintSupported == null && nfcSupported == null) {
            callback.onSuccess()
            return
        }
        val jsonObject = JSONObject()
        if (fingerprintSupported != null) {
            jsonObject.put("FingerprintSupported", fingerprintSupported)
        }
        if (nfcSupported != null) {
            jsonObject.put("NfcSupported", nfcSupported)
        }
        doRemoteLockBackendPatchRequest("/id/$lockId", jsonObject, callback)
    }

    /**
     * Serves both the GET lookup and the POST create, chosen by method. It blocks the current
     * thread on a Volley RequestFuture, so it must not run on the thread Volley delivers responses
     * on; each outcome is reported through callback.
     */
    private fun doRemoteLockBackendPostRequest(
        method: Int,
        endpoint: String,
        jsonBody: JSONObject?,
        callback: CreateLockCallback
    ) {
        // Timeout in milliseconds for the wait below; when it elapses the future throws
        // TimeoutException, which falls to the last catch and becomes AUTHENTICATE_ERROR.
        val executionTimeout = 15000
        val t1 = System.currentTimeMillis()
        val data = LogData()
        try {
            val requestQueue: RequestQueue = backendRequestQueue
            // The future serves as both success and error listener, so the wait below either
            // returns the JSON body or throws ExecutionException wrapping the VolleyError.
            val promise = RequestFuture.newFuture<JSONObject>()
            val url = authUrl + endpoint
            val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                method,
                url,
                jsonBody,
                promise,
                promise
            ) {
                // Volley asks for headers when it sends the request, so the bearer token is read
                // at that moment, not when the request object is built.
                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> =
                        HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + LoginManager.getInstance()!!
                        .currentToken
                    return headers
                }
            }
            requestQueue.add(jsonObjectRequest)
            val response = promise[executionTimeout.toLong(), TimeUnit.MILLISECONDS]
            // The JSONObject is turned back into text and parsed by Gson twice, first into a
            // JsonElement and then into RemoteLockCreateResponse.
            val jsonElement = BaseUtil.gson.fromJson(
                response.toString(),
                JsonElement::class.java
            )
            val remoteLockAuthResponse =
                BaseUtil.gson.fromJson(jsonElement, RemoteLockCreateResponse::class.java)
            // A body that maps to null is reported as AUTHENTICATE_ERROR with an empty message.
            if (remoteLockAuthResponse == null) {
                Log.w(TAG, "no auth response received")
                callback.onError(
                    BleLockException(
                        ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                        ""
                    )
                )
                return
            }
            data.add("RemoteLockAuthResponse", remoteLockAuthResponse.toString())
            data.add("execTime", System.currentTimeMillis() - t1)
            Log.d(TAG, "create lock OK", data)
            // A response that parses but fails the key checks is rejected with INVALID_PARAMETER
            // before the caller sees it.
            if (!checkValidLockData(remoteLockAuthResponse)) {
                callback.onError(
                    BleLockException(
                        ProgressErrorType.INVALID_PARAMETER.numVal,
                        "Ungültige Daten beim erstellen des Schlosses erhalten."
                    )
                )
                return
            }

            // fire success
            callback.onResponseReceived(remoteLockAuthResponse)
        } catch (executionException: ExecutionException) {
            // Only HTTP failures that carry a network response get specific handling; a
            // VolleyError without one, such as a missing connection, falls through to the generic
            // AUTHENTICATE_ERROR below.
            val cause: Throwable? = executionException.cause
            data.add("execTime", System.currentTimeMillis() - t1)
            if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                val volleyError = cause as VolleyError?
                if (volleyError!!.networkResponse != null) {
                    val httpStatus = volleyError.networkResponse.statusCode
                    data.add("httpStatus", httpStatus)
                    var errorMsg: String? = null
                    try {
                        // The error body is decoded as UTF-8; if that fails, errorMsg stays null
                        // and each branch uses its fallback text.
                        errorMsg = String(volleyError.networkResponse.data, Charsets.UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, e, "failed to parse errorMsg")
                    }
                    data.add("errorMsg", errorMsg)
                    // Order matters: 401 and 403, then 409, are tested before the general 400 to
                    // 499 range, so they keep their own error type or text. For example 404 ends
                    // in the client-error branch with AUTHENTICATE_ERROR, while 500 matches none
                    // and reaches the generic handling.
                    if (httpStatus == 401 || httpStatus == 403) {
                        Log.w(TAG, "remoteLock, unauthorized", data)
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.UNAUTHORIZED.numVal,
                                errorMsg ?: ""
                            )
                        )
                        return
                    } else if (httpStatus == 409) {
                        Log.w(TAG, "remoteLock, conflict (httpStatus: $httpStatus)", data)
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMsg ?: "conflict (409)"
                            )
                        )
                        return
                    } else if (400 <= httpStatus && httpStatus < 500) {
                        Log.w(TAG, "remoteLock, client error (httpStatus: $httpStatus)", data)
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMsg ?: "client error (httpStatus:$httpStatus)"
                            )
                        )
                        return
                    } else if (httpStatus == 503) {
                        Log.e(TAG, "remoteLock, server is unavailable (can't exec auth)", data)
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "service unavailable (503)"
                            )
                        )
                        return
                    }
                }
            }
            // Every unmatched status and every non-HTTP failure ends here with an empty message.
            Log.w(TAG, executionException, "authenticateUser error , executionException", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                    ""
                )
            )
        } catch (e: JSONException) {
            // A JSONException is reported as INVALID_PARAMETER, unlike the other failures.
            Log.w(TAG, e, "invalid json body required", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.INVALID_PARAMETER.numVal,
                    ""
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, e, "authenticateUser error", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                    ""
                )
            )
        }
    }

    /**
     * Mirrors the POST helper with PATCH, but ignores the response body: getting past the wait
     * counts as success. The status mapping and the 15-second timeout are the same, so failures
     * reach onError with the same error types.
     */
    private fun doRemoteLockBackendPatchRequest(
        endpoint: String,
        jsonBody: JSONObject?,
        callback: PatchLockCallback
    ) {
        val executionTimeout = 15000
        val t1 = System.currentTimeMillis()
        val data = LogData()
        try {
            val requestQueue: RequestQueue = backendRequestQueue
            val promise = RequestFuture.newFuture<JSONObject>()
            val url = authUrl + endpoint
            val jsonObjectRequest: JsonObjectRequest = object : JsonObjectRequest(
                Request.Method.PATCH,
                url,
                jsonBody,
                promise,
                promise
            ) {
                override fun getHeaders(): MutableMap<String, String> {
                    val headers: MutableMap<String, String> =
                        HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + LoginManager.getInstance()!!
                        .currentToken
                    return headers
                }
            }
            requestQueue.add(jsonObjectRequest)
            // The returned JSON is discarded; only a successful response within the timeout
            // matters.
            promise[executionTimeout.toLong(), TimeUnit.MILLISECONDS]
            data.add("execTime", System.currentTimeMillis() - t1)
            Log.v(TAG, "doRemoteLockBackendPatchRequest finished", data)

            // fire success
            callback.onSuccess()
        } catch (executionException: ExecutionException) {
            val cause: Throwable? = executionException.cause
            data.add("execTime", System.currentTimeMillis() - t1)
            if (cause != null && VolleyError::class.java.isAssignableFrom(cause.javaClass)) {
                val volleyError = cause as VolleyError?
                if (volleyError!!.networkResponse != null) {
                    val httpStatus = volleyError.networkResponse.statusCode
                    data.add("httpStatus", httpStatus)
                    var errorMsg: String? = null
                    try {
                        errorMsg = String(volleyError.networkResponse.data, Charsets.UTF_8)
                    } catch (e: Exception) {
                        Log.w(TAG, e, "failed to parse errorMsg")
                    }
                    data.add("errorMsg", errorMsg)
                    // Same branch order as in the POST helper: 401 or 403, then 409, then other
                    // 4xx, then 503.
                    if (httpStatus == 401 || httpStatus == 403) {
                        Log.w(TAG, "remoteLock, patch request, unauthorized", data)
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.UNAUTHORIZED.numVal,
                                errorMsg ?: ""
                            )
                        )
                        return
                    } else if (httpStatus == 409) {
                        Log.w(
                            TAG,
                            "remoteLock, patch request, conflict (httpStatus: $httpStatus)",
                            data
                        )
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMsg ?: "conflict (409)"
                            )
                        )
                        return
                    } else if (400 <= httpStatus && httpStatus < 500) {
                        Log.w(
                            TAG,
                            "remoteLock, patch request, client error (httpStatus: $httpStatus)",
                            data
                        )
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                errorMsg ?: "client error (httpStatus:$httpStatus)"
                            )
                        )
                        return
                    } else if (httpStatus == 503) {
                        Log.e(
                            TAG,
                            "remoteLock,, patch request server is unavailable (can't exec auth)",
                            data
                        )
                        callback.onError(
                            BleLockException(
                                ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                                "service unavailable (503)"
                            )
                        )
                        return
                    }
                }
            }
            Log.w(TAG, executionException, "authenticateUser error , executionException", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                    ""
                )
            )
        } catch (e: JSONException) {
            Log.w(TAG, e, "invalid json body required", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.INVALID_PARAMETER.numVal,
                    ""
                )
            )
        } catch (e: Exception) {
            Log.w(TAG, e, "authenticateUser error", data)
            callback.onError(
                BleLockException(
                    ProgressErrorType.AUTHENTICATE_ERROR.numVal,
                    ""
                )
            )
        }
    }

    /**
     * All five checks must pass; for example a 5-character unlock key or a 23-character auth key
     * makes it return false. The chain stops at the first failing check, so length is only read on
     * keys already known to be non-empty.
     */
    private fun checkValidLockData(remoteLockAuthResponse: RemoteLockCreateResponse?): Boolean {
        if (remoteLockAuthResponse == null
            || isNullOrEmpty(remoteLockAuthResponse.getAuthKey())
            || isNullOrEmpty(remoteLockAuthResponse.getUnlockKey())
            || isNullOrEmpty(remoteLockAuthResponse.getLockId())
            || remoteLockAuthResponse.getUnlockKey().length != 6 || remoteLockAuthResponse.getAuthKey().length != 24
        ) {
            val data = LogData()
            if (remoteLockAuthResponse != null) {
                // only the key lengths are logged, never the keys themselves
                data.add("authKeyLength", remoteLockAuthResponse.getAuthKey()?.length)
                data.add("unlockKeyLength", remoteLockAuthResponse.getUnlockKey()?.length)
                data.add("lockId", remoteLockAuthResponse.getLockId())
            } else {
                data.add("response", remoteLockAuthResponse)
            }
            Log.w(TAG, "invalid create response received from backend", data)
            return false
        }
        return true
    }

    /**
     * Holds error codes used alongside ProgressErrorType; -1 marks a failed PATCH of the feature
     * flags after the BLE command has finished.
     */
    private enum class CustomProgressErrorType(val numVal: Int) {
        UpdateFeatureFlagsFailed(-1);
    }
}
