/*
 * Resolves scanned QR code URLs and acts on them inside the app, falling back to handing the raw
 * scan result back to the activity. receiveQrCode filters the URL with shouldProcessCode and then
 * looks the code up over HTTP; the JSON reply becomes a ChaynsCode that either goes to an optional
 * permanentAction callback or through handleChaynsCode. From there, request-type codes go through
 * preparePostRequest, sendPostRequest and handlePostResponse, and other types go through
 * executeQrCode. Each branch ends in a dialog, a new view, or activity.sendQRScannerResult. Side
 * work on detection (vibration, a BLE scan report, code tracking) is fire-and-forget and never
 * changes the outcome.
 */
package com.Renrivo.android.slitte.scanner.manager

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextUtils
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.OpenARViewCall
import com.Renrivo.android.extensions.extractQRCodeFromUrl
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.ar.ImageTrackingFragment
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.DeviceManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.qrscanner.ChaynsCCActionResponse
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.scanner.views.CameraPreview
import com.Renrivo.android.slitte.unity.ChaynsUnityPlayerActivity
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import unnamed.Blescan

/**
 * Bound to one SlitteActivity, which it uses for dialogs, navigation, wait cursors and result
 * delivery. OkHttp callbacks run on background threads, so any UI work from them is posted to the
 * main thread or the activity explicitly.
 */
class QRCodeManager(internal val activity: SlitteActivity) {

    /**
     * Callback passed to the most recent processed receiveQrCode call, overwritten on each one.
     * While it is non-null, a successful lookup goes to it (after the duplicate checks) instead of
     * handleChaynsCode. Its Boolean argument comes from codeOpensDialog.
     */
    private var permanentAction: ((Intent, ChaynsCode, Boolean) -> Unit)? = null

    /**
     * Lazy, so the system service is only fetched the first time vibrate runs.
     */
    private val vibrator: Vibrator by lazy { activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }

    /**
     * Kept apart from chaynsCodeClient so that cancelAll on lookups never cancels a BLE scan
     * upload.
     */
    private val dataDirtClient = OkHttpClient()
    /**
     * Used only for code lookups. getCodeInformation cancels everything queued on it before each
     * new lookup, so only the latest scan is resolved.
     */
    private val chaynsCodeClient = OkHttpClient()

    /**
     * Entry point for every detected URL. The activity result is set before anything else, so the
     * raw URL is available even if resolution fails later.
     */
    fun receiveQrCode(qrCodeUrl: String, permanentAction: ((Intent, ChaynsCode, Boolean) -> Unit)? = null) {
        val result = Intent()
        val bundle = Bundle()
        bundle.putString(INTENT_QR_CODE_RESULT, qrCodeUrl)
        result.putExtras(bundle)
        activity.setResult(CameraPreview.requestImageCapture, result)

        // Unprocessed URLs skip the lookup entirely. They still vibrate and trigger the BLE
        // report, then go straight back to the activity.
        if (!shouldProcessCode(qrCodeUrl)) {
            codeDetected(qrCodeUrl)
            handleScanResult(result, qrCodeUrl)
            return
        }
        this.permanentAction = permanentAction
        // In permanent mode, detection feedback is deferred until onResponse has passed its
        // duplicate checks. Otherwise it fires immediately.
        if (permanentAction == null) codeDetected(qrCodeUrl)

        // The wait cursor is hidden again in both branches of the lookup callback.
        with(activity as? BaseFragmentActivity) { this?.showWaitCursor() }

        // The lookup is asynchronous, so this returns before any result exists.
        getCodeInformation(qrCodeUrl, result)
    }

    /**
     * Extracts the code part of the URL and requests its description from the codes endpoint,
     * using the current login token as a bearer token. Every path, whether success, HTTP error,
     * parse error or network failure, ends in a handler that either acts on the code or returns
     * the scan result.
     */
    private fun getCodeInformation(qrCodeUrl: String, result: Intent) {

        val qrCode = qrCodeUrl.extractQRCodeFromUrl()
        // Without an extractable code there is nothing to look up, so the URL goes back
        // unresolved.
        if (qrCode == null) {
            Log.w(
                "ExecuteQrEvent", "Missing code for request",
                LogData().add("qrCodeUrl", qrCodeUrl)
            )
            handleScanResult(result, qrCodeUrl)
            return
        }
        // Aborts a still-running lookup from an earlier scan. Its onFailure fires with a
        // cancellation message and is treated as non-severe below.
        chaynsCodeClient.dispatcher.cancelAll()

        // The extracted code is appended directly to the base URL taken from resources, so the
        // string resource must end where the code belongs.
        val url = activity.resources.getString(R.string.chayns_codes_url_release) + qrCode
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", SlitteApp.getUserAgent())
            .header("Authorization", "Bearer ${LoginManager.getInstance().currentToken}")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()

        chaynsCodeClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                Log.d(TAG, exception, "code request failed")
                // Messages containing "cancel" (case-insensitive), "Socket closed" or "exhausted
                // all routes" are only logged as warnings. Every other IOException also shows an
                // error dialog, posted to the UI thread because this callback runs on an OkHttp
                // thread.
                if (exception.message?.contains("cancel", true) == true || exception.message == "Socket closed" || exception.message == "exhausted all routes") {
                    Log.w("ExecuteQrEvent", exception, "Failed to resolve code")
                } else {
                    // Only show error message for severe error cases, not for canceled requests or closed connections.
                    activity.runOnUiThread {
                        NativeDialog.Builder(activity).setMessage(
                            "${TextStrings.QRScanner.getResolveError()} ${TextStrings.QRScanner.getResolveErrorNetworkExtra()}"
                        ).addButton(
                            TextStrings.General.getOk(), { }
                        ).build().show()
                    }
                    Log.e("ExecuteQrEvent", exception, "Failed to resolve code")
                }
                // The scan result is still delivered after any failure, on an IO coroutine rather
                // than this callback thread.
                CoroutineScope(Dispatchers.IO).launch {
                    handleScanResult(result, qrCodeUrl)
                }

                //Don't block the result because of a backend Fail.
                val handler = Handler(Looper.getMainLooper())
                // The cursor is hidden on the main looper after 50 ms, not inline, because this
                // callback is not on the main thread.
                handler.postDelayed({
                    with(activity as? BaseFragmentActivity) {
                        this?.hideWaitCursor()
                    }
                }, 50)
            }

            // Hides the cursor first, so every later early return leaves the UI unblocked.
            override fun onResponse(call: Call, response: Response) {
                try {
                    with(activity as? BaseFragmentActivity) { this?.hideWaitCursor() }

                    val chaynsCode = ChaynsCode()
                    chaynsCode.responseCode = response.code

                    // Only a 200 with a body is parsed. Any other status closes the response and
                    // returns the extracted code as a plain result.
                    if (response.code == 200 && response.body != null) {
                        val responseBody = response.body ?: return
                        // string() consumes the body, so it can be read only once. Trimming
                        // removes leading and trailing whitespace and control characters
                        // (everything at or below a space) before Gson parses it.
                        val json = responseBody.string()?.trim { it <= ' ' } ?: return
                        val qrcode = Gson().fromJson(json, ChaynsCode::class.java)
                        // The parsed object's description and raw fields are overwritten locally.
                        // raw becomes the extracted code that preparePostRequest later opens as a
                        // URI.
                        qrcode.description = TextStrings.QRScanner.getCodeFound()
                        qrcode.raw = qrCode
                        // The let block's value is Unit, never null, so the elvis branch runs
                        // handleChaynsCode only when permanentAction is null. Each return inside
                        // the block exits onResponse, ignoring the scan silently.
                        permanentAction?.let {
                            if (!qrCodeUrl.contains("chayns.cc")) {
                                Log.i("DetectQrEvent", "Permanent Mode prevent scan because no cc code detected.")
                                return
                            }
                            // This check and the next one ignore a code whose web dialog, or whose
                            // location fragment, is already showing that same code.
                            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true && WebDialogWrapper.getInstance()?.hasQrCode(qrcode.code) == true) {
                                Log.i("DetectQrEvent", "Permanent Mode prevent scan because WebDialog is open.")
                                return
                            }
                            if (activity.navigationManager.chaynsLocationFragment?.isShown == true && qrcode.code == activity.navigationManager.chaynsLocationFragment?.fragmentQrCode) {
                                Log.i("DetectQrEvent", "Permanent Mode prevent scan because fragment has same qr code.")
                                return
                            }
                            // Detection feedback for permanent mode happens only here, after all
                            // filters have passed.
                            codeDetected(qrCodeUrl)
                            it(result, qrcode, codeOpensDialog(qrcode))
                        } ?: handleChaynsCode(result, qrcode)
                    } else {
                        response.close()
                        handleScanResult(result, qrCode)
                    }
                } catch (e: Exception) {
                    // Any exception while reading or parsing, including malformed JSON from Gson,
                    // falls back to returning the code as a plain scan result.
                    Log.w(TAG, e, "Unhandled error while processing code response")
                    handleScanResult(result, qrCode)
                }
            }
        })
    }

    /**
     * Scans for nearby BLE devices for the detected code and vibrates.
     *
     * @param qrCodeUrl QrCode
     */
    private fun codeDetected(qrCodeUrl: String) {
        // Both calls are fire-and-forget. The BLE scan returns at once unless its own
        // preconditions hold.
        scanBleDevicesForQrCode(qrCodeUrl)
        vibrate()
    }

    /**
     * Hands the code extracted from the URL back to the activity. The extracted value may be null
     * when no code can be found.
     */
    private fun handleScanResult(result: Intent, qrCodeUrl: String) {
        activity.sendQRScannerResult(result, qrCodeUrl.extractQRCodeFromUrl())
    }

    /**
     * Dispatches a resolved code. forceWeb always returns the code to the activity. Non-request
     * types go to executeQrCode. Request types run preparePostRequest, first asking for
     * confirmation when messageBefore is set.
     */
    fun handleChaynsCode(result: Intent, chaynsCode: ChaynsCode, vibrate: Boolean = false) {
        if (vibrate) this.vibrate()

        // Clears the remembered URL before any branch can open new content.
        activity.lastVisitedUrl = null
        if (chaynsCode.forceWeb) {
            // This only logs the case where the app could have handled the type itself. forceWeb
            // still wins.
            if (canProcessCodeType(chaynsCode.type)) {
                Log.i("ExecuteQrEvent", "ForceWeb flag is active but code type can be executed in app.", LogData().add("type", chaynsCode.type))
            }
            activity.sendQRScannerResult(result, chaynsCode.code)
        } else {
            when {
                chaynsCode.type != CameraPreview.ChaynsCodeType.REQUEST.value -> {
                    executeQrCode(result, chaynsCode)
                }
                !TextUtils.isEmpty(chaynsCode.messageBefore) -> {
                    chaynsCode.messageBefore?.let { messageBefore ->
                        WebDialogUtil.createConfirmWebDialog(activity, "", messageBefore, TextStrings.General.getYes(), TextStrings.General.getNo(), object : OnConfirmDialogResultCallback {
                            override fun onResult(confirmButtonType: Int) {
                                // Only a result of 1 proceeds with the request. Any other value
                                // logs a denial and does nothing further.
                                if (confirmButtonType == 1) {
                                    preparePostRequest(result, chaynsCode)
                                } else {
                                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "Type Request. Denied message before"))
                                }
                            }
                        }, chaynsCode.code)
                    }
                }
                else -> {
                    preparePostRequest(result, chaynsCode)
                }
            }
        }
    }


    /**
     * Executes the QR Code on hand, when the type is clear.
     *
     * @param result    result for QrCodeResult forwarding.
     * @param chaynsCode     object (contains code and type)
     */
    private fun executeQrCode(result: Intent, chaynsCode: ChaynsCode) {
        val codeType = chaynsCode.type

        when {
            // Request codes never reach here through handleChaynsCode. The early return also skips
            // the tracking call at the end.
            codeType == CameraPreview.ChaynsCodeType.REQUEST.value -> {
                // handled by preparePostRequest
                return
            }
            codeType == CameraPreview.ChaynsCodeType.SITE.value -> {
                // Opening a site needs both location info and a non-empty siteId. Otherwise the
                // code is returned to the activity. The bundle is built on Default, and the view
                // is created on Main.
                if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                    CoroutineScope(Dispatchers.Default).launch {
                        val bundle = Bundle()
                        bundle.putString("INTENT_SITEID", chaynsCode.siteId)
                        bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo?.locationName)
                        bundle.putString("SITE_TAPP_QRCODE", chaynsCode.code)
                        withContext(Dispatchers.Main) {
                            activity.createChaynsSiteView(bundle)
                        }
                    }
                } else {
                    Log.i("ExecuteQrEvent", "Could not execute in app. Fallback", LogData().add("codetype", chaynsCode.type)
                            .add("siteId", chaynsCode.siteId).add("hasLocationInfo", chaynsCode.locationInfo != null))
                    activity.sendQRScannerResult(result, chaynsCode.code)
                }
            }
            // Same handling and same bundle keys as the SITE branch.
            codeType == CameraPreview.ChaynsCodeType.TAPP.value -> {
                if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                    CoroutineScope(Dispatchers.Default).launch {
                        val bundle = Bundle()
                        bundle.putString("INTENT_SITEID", chaynsCode.siteId)
                        bundle.putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo?.locationName)
                        bundle.putString("SITE_TAPP_QRCODE", chaynsCode.code)
                        withContext(Dispatchers.Main) {
                            activity.createChaynsSiteView(bundle)
                        }
                    }
                } else {
                    Log.i("ExecuteQrEvent", "Could not execute in app. Fallback", LogData().add("codetype", chaynsCode.type)
                            .add("siteId", chaynsCode.siteId).add("hasLocationInfo", chaynsCode.locationInfo != null))
                    activity.sendQRScannerResult(result, chaynsCode.code)
                }
            }
            codeType == CameraPreview.ChaynsCodeType.DIALOGIFRAME.value || codeType == CameraPreview.ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value -> {
                Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "ExecuteQrCode. DIALOGIFRAME"))

                try {
                    // dialogIframeConfig must be a JSON object string. The code's dialogIframeUrl
                    // is added under "url" before the dialog opens. A null config does nothing,
                    // and a parse error is only logged, with no fallback result.
                    chaynsCode.dialogIframeConfig?.let { config ->
                        JSONObject(config).apply {
                            put("url", chaynsCode.dialogIframeUrl)
                            WebDialogUtil.createWebDialogJson(activity, this, null, chaynsCode.code)
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e, "Error parsing DialogIframeConfig")
                }
            }
            codeType == CameraPreview.ChaynsCodeType.OPEN_DOCUMENT_SCANNER.value -> {
                Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "ExecuteQrCode. OPEN_DOCUMENT_SCANNER"))

                val chaynsCodesWebView = activity.getChaynsCodesWebView()
                val chaynsWebView = chaynsCodesWebView?.chaynsWebView
                // The scanner opens only while the activity's codes web view holds an
                // IChaynsWebView. The hard cast requires the activity to be a
                // BaseFragmentActivity.
                if (chaynsWebView is IChaynsWebView) {
                    DocumentScannerActivity.launchWithUpload(activity as BaseFragmentActivity, true, null, null)
                }
            }
            codeType == CameraPreview.ChaynsCodeType.UNITYMODEL.value -> {
                Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "ExecuteQrCode. UNITYMODEL"))

                if (!TextUtils.isEmpty(chaynsCode.unityModel)) {
                    // unityModel holds JSON for an OpenARViewCall. The non-null assertions below
                    // require models, positionType and either gpsPosition or imageTracking to be
                    // present, depending on the branch.
                    val call = Gson().fromJson(chaynsCode.unityModel!!, OpenARViewCall::class.java)
                    // positionType 1 places the models at a gps position, otherwise image tracking is used
                    when (call.positionType) {
                        1 -> {
                            ChaynsUnityPlayerActivity.launch(
                                activity as BaseFragmentActivity,
                                call.models!!,
                                call.positionType!!,
                                call.gpsPosition!!,
                                call.useDebug,
                                call.gestureSettings
                            )
                        }
                        else -> {
                            ImageTrackingFragment.launch(
                                activity as BaseFragmentActivity,
                                call.models!!,
                                call.positionType!!,
                                call.imageTracking!!,
                                call.useDebug,
                                call.gestureSettings
                            )
                        }
                    }
                } else {
                    Log.e(TAG, "Received unity model call without data", LogData().add("code", chaynsCode.code))
                }
            }
            else -> {
                Log.i("ExecuteQrEvent", "Code type not supported in app. Fallback", LogData().add("codetype", chaynsCode.type))
                activity.sendQRScannerResult(result, chaynsCode.code)
            }
        }
        // Sent regardless of which branch ran, except the REQUEST early return.
        sendCodeTrackingEntry(chaynsCode)
    }

    /**
     * @param result    result for QrCodeResult forwarding.
     * @param chaynsCode     object (contains code and type)
     */
    private fun preparePostRequest(result: Intent, chaynsCode: ChaynsCode) {
        val siteId = chaynsCode.siteId
        when {
            siteId.isNullOrEmpty() -> {
                Log.i("ExecuteQrEvent", "Could not execute in app.", LogData().add("message", "Type Request. SiteId missing").add("code", chaynsCode.code))
                NativeDialog.Builder(activity).setMessage(TextStrings.QRScanner.getResolveError()).addButton(TextStrings.General.getOk(), { }).build().show()
            }
            siteId.equals(SlitteApp.getSiteID(), true) -> {
                sendPostRequest(result, chaynsCode, LoginManager.getInstance().currentToken)
            }
            SlitteApp.isChaynsApp() -> {
                CoroutineScope(Dispatchers.Main).launch {
                    sendPostRequest(result, chaynsCode, LoginManager.getInstance().currentToken)
                }
            }
            else -> {
                // raw was set to the extracted code in getCodeInformation, so the parsed URI is
                // only as complete as that string.
                val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse(chaynsCode.raw))
                activity.startActivity(openIntent)
            }
        }
    }

    /**
     * Sends the request of a request code.
     *
     * @param result    result for QrCodeResult forwarding.
     * @param chaynsCode     object (contains code and type)
     * @param token     token for the authorization header
     */
    fun sendPostRequest(result: Intent, chaynsCode: ChaynsCode, token: String?) {
        // A fresh client is made per call, so cancelAll on the lookup client never touches these
        // posts.
        val client = OkHttpClient()

        val jsonType = "application/json; charset=utf-8".toMediaType()
        val requestJsonString = chaynsCode.requestBody
        val body = requestJsonString?.toRequestBody(jsonType) ?: RequestBody.create(null, ByteArray(0))

        // Checked after the body is built but before the cursor is shown, so an early return
        // leaves no cursor to hide.
        if (TextUtils.isEmpty(chaynsCode.requestUrl)) {
            NativeDialog.Builder(activity).setMessage(TextStrings.QRScanner.getResolveError()).addButton(TextStrings.General.getOk(), { }).build().show()
            Log.i("ExecuteQrEvent", "Could not execute in app.", LogData().add("message", "Type Request. RequestUrl missing"))
            return
        }
        val request = Request.Builder()
            .header("Authorization", "Bearer $token")
            .header("User-Agent", SlitteApp.getUserAgent())
            .url(chaynsCode.requestUrl ?: return)
            .head()
            .post(body)
            .build()

        with(activity as? BaseFragmentActivity) { this?.showWaitCursor() }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                Log.w(TAG, exception, "sendPostRequest onFailure")

                activity.sendQRScannerResult(result, chaynsCode.code)
                with(activity as? BaseFragmentActivity) { this?.hideWaitCursor() }
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "sendPostRequest onResponse")
                // Stored on the code so showConfirmWebDialog can choose between success and
                // failure text. For example, 404 selects messageFailure.
                chaynsCode.responseCode = response.code

                with(activity as? BaseFragmentActivity) { this?.hideWaitCursor() }

                // Any status below 400 counts as success, so 204 with an empty body still reaches
                // handlePostResponse with an empty string.
                if (response.code < 400) {
                    var responseData: String? = null
                    if (response.body != null) {
                        try {
                            // string() can throw while reading. On failure responseData stays
                            // null, and handlePostResponse treats that as a missing response.
                            responseData = response.body?.string()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    handlePostResponse(responseData, chaynsCode, result)
                } else {
                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "Type Request. Response code failed"))
                    response.close()
                    showConfirmWebDialog(chaynsCode)
                }
            }
        })
    }

    /**
     * Is called, when a previous request could be executed.
     *
     * @param postResponse      The response, from [sendPostRequest]
     * @param chaynsCode             object (contains code and type)
     * @param result            result for QrCodeResult forwarding.
     */
    private fun handlePostResponse(postResponse: String?, chaynsCode: ChaynsCode, result: Intent) {
        if (postResponse == null) {
            Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Missing response"))
            showConfirmWebDialog(chaynsCode)
            sendCodeTrackingEntry(chaynsCode)
            return
        }

        val gson = Gson()
        try {
            val response = postResponse.trim { it <= ' ' }
            // A reply without any "{" is not treated as JSON at all. For example, a bare text or
            // number body shows the confirmation message.
            if (!response.contains("{")) {
                Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Failed json check").add("parsed", response))
                showConfirmWebDialog(chaynsCode)
                sendCodeTrackingEntry(chaynsCode)
                return
            }

            val chaynsCCActionResponse = gson.fromJson(response, ChaynsCCActionResponse::class.java)

            if (chaynsCCActionResponse != null) {
                val chaynsCCAction = chaynsCCActionResponse.chaynsccAction
                // A reply without an action shows the confirmation message. This return skips the
                // tracking entry, unlike the other early exits.
                if (chaynsCCAction == null) {
                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Show ConfirmDialogb"))
                    showConfirmWebDialog(chaynsCode)
                    return
                }
                val locationInfo = chaynsCCAction.locationInfo
                if (locationInfo != null && !TextUtils.isEmpty(locationInfo.siteId)) {
                    val siteId = locationInfo.siteId
                    val tappId = chaynsCCAction.tappId
                    val additionalParams = chaynsCCAction.urlParameter
                    if (siteId != null && siteId.equals(SlitteApp.getSiteID(), ignoreCase = true)) { // Wenn es sich um unsere eigene Siteid handelt
                        Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Select Tab Event"))

                        // The tapp is selected within the currently loaded site instead of opening
                        // a new one.
                        activity.onSelectTabEvent(OnSelectTapEvent(tappId, additionalParams, OnSelectTapEvent.TapEventType.TAPPID, false, false, false))
                    } else {
                        Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Create Chayns Site"))
                        val bundle = Bundle()
                        // siteId and tappId are interpolated as they are, so a null tappId appears
                        // as the text null in both URLs and in TAPP_ID.
                        val url = "https://chayns.net/$siteId/tapp/index/$tappId"
                        bundle.putString("INTENT_EXTRA_URL_EXTERN", url)
                        bundle.putString("TAPP_ID_URL", "$url/tapp/$tappId")
                        bundle.putString("TAPP_ID", tappId.toString())
                        bundle.putString("TAPP_ADDITIONAL_PARAM", chaynsCCAction.urlParameter)
                        bundle.putBoolean("INTENT_LOGIN", true)
                        bundle.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                        bundle.putBoolean("BUNDLE_PREVENT_SWITCH", true)
                        bundle.putString("INTENT_EXTRA_TITLE", locationInfo.locationName)
                        if (!TextUtils.isEmpty(locationInfo.color)) {
                            // A color without a hash gets one prepended, so FF0000 becomes
                            // #FF0000. A value already containing # is passed unchanged.
                            bundle.putString("INTENT_MAIN_COLOR", if (!locationInfo.color!!.contains("#")) "#" + locationInfo.color else locationInfo.color)
                        }
                        bundle.putString("INTENT_COLOR_MODE", locationInfo.colorMode.toString())
                        bundle.putString("INTENT_SITEID", siteId)
                        bundle.putString("SITE_TAPP_QRCODE", chaynsCode.code)

                        activity.createChaynsSiteView(bundle)
                    }
                } else if (chaynsCCAction.dialogIFrameConfig != null) {
                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Show WebDialog"))
                    // dialogIFrameConfig must be a JSON object string. A parse error lands in the
                    // catch block below.
                    val config = JSONObject(chaynsCCAction.dialogIFrameConfig!!)

                    WebDialogUtil.createWebDialogJson(activity, config, null, chaynsCode.code)
                } else if (!TextUtils.isEmpty(chaynsCCAction.dialog)) {
                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Show ConfirmDialog for ccAction"))

                    // Shows the text with a single OK button. The empty callback means dismissal
                    // has no further effect.
                    WebDialogUtil.createConfirmWebDialog(activity, "", chaynsCCAction.dialog!!, TextStrings.General.getOk(), null, object : OnConfirmDialogResultCallback {
                        override fun onResult(confirmButtonType: Int) {
                        }
                    }, chaynsCode.code)
                } else if (!TextUtils.isEmpty(chaynsCCAction.url)) {
                    Log.i("ExecuteQrEvent", "Execute in app.", LogData().add("message", "HandlePostResponse. Open custom Tab"))
                    SlitteApp.openCustomTabIntent(activity, false, chaynsCCAction.url)
                } else {
                    // Returning here skips the tracking entry, since the code is handed on rather
                    // than executed.
                    activity.sendQRScannerResult(result, chaynsCode.code)
                    return
                }
            }
        } catch (e: Exception) {
            // Any exception, from Gson or from the view calls above, shows the confirmation
            // message and still falls through to tracking.
            Log.e("ExecuteQrEvent", e, "Execute in app.", LogData().add("message", "HandlePostResponse. Failed with exception"))
            showConfirmWebDialog(chaynsCode)
        }

        sendCodeTrackingEntry(chaynsCode)
    }

    /**
     * Shows a confirm web dialog, based on the confirm-message.
     *
     * @param chaynsCode with code and so on.
     */
    private fun showConfirmWebDialog(chaynsCode: ChaynsCode?) {
        var messageSuccess = chaynsCode?.messageSuccess
        val responseCode = chaynsCode?.responseCode ?: 400
        messageSuccess = if (responseCode >= 400) chaynsCode?.messageFailure else messageSuccess

        //die messageSuccess falls ohnehin vorhanden, wird nur dann gezeigt, wenn positiv ist.
        if (!TextUtils.isEmpty(messageSuccess)) {
            WebDialogUtil.createConfirmWebDialog(activity, "", messageSuccess!!, TextStrings.General.getOk(), null, object : OnConfirmDialogResultCallback {
                override fun onResult(confirmButtonType: Int) {
                }
            }, chaynsCode?.code)
        }
    }

    /**
     * Reports the executed code to the tracking endpoint, only for the listed type values. The
     * POST is fire-and-forget, and any exception while building it is logged and swallowed.
     */
    private fun sendCodeTrackingEntry(chaynsCode: ChaynsCode?) {
        if (chaynsCode == null) return
        if (intArrayOf(1, 2, 4, 11, 12).contains(chaynsCode.type)) {
            try {
                val client = OkHttpClient()

                val jsonType = "application/json; charset=utf-8".toMediaType()
                var id = chaynsCode.personId
                var name: String? = null
                // Without a personId, the siteId becomes the target. The location name is used as
                // the target name only in that case.
                if (id.isNullOrEmpty() && chaynsCode.locationInfo != null) {
                    id = chaynsCode.siteId
                    name = chaynsCode.locationInfo!!.locationName
                }
                // A missing target is logged, but the request is still sent, with the id written
                // as the text null.
                if (TextUtils.isEmpty(id)) {
                    Log.e(TAG, "QR Code does not has targetId", LogData().add("code", chaynsCode.code))
                }

                // qrCodeName carries its own quotes, so a missing name becomes a JSON null.
                // targetId and targetName are wrapped in quotes by the template instead.
                val qrCodeName = chaynsCode.name?.let { "\"${StaticMethods.escapeForJson(it)}\"" }
                val siteName = name?.let { StaticMethods.escapeForJson(it) }

                val requestJsonString = """ {
                    "code": "${chaynsCode.code}",
                    "codeType": ${chaynsCode.type},
                    "name": $qrCodeName,
                    "targetId": "$id",
                    "targetName": "$siteName"
                    } """
                val body = requestJsonString.toRequestBody(jsonType)
                val request = Request.Builder()
                    .url("https://webapi.vendor.example/ChaynsCodeAdministration/v1.0/tracking")
                    .header("User-Agent", SlitteApp.getUserAgent())
                    .header("Authorization", "Bearer ${LoginManager.getInstance().currentToken}")
                    .header("Accept", "application/json")
                    .post(body)
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.w(TAG, e, "sendCodeTracking onFailure")
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // Closing the response releases its connection. The body is never read.
                        response.close()
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "sendCodeTracking exception")
            }
        }
    }

    /**
     * Tells the permanent-mode callback whether acting on the code will open a dialog. Request
     * codes count only when they have a non-blank messageBefore. The listed person, payment and
     * iframe types always count.
     */
    private fun codeOpensDialog(chaynsCode: ChaynsCode): Boolean = when {
        chaynsCode.type == CameraPreview.ChaynsCodeType.REQUEST.value -> !chaynsCode.messageBefore.isNullOrBlank()
        chaynsCode.type == CameraPreview.ChaynsCodeType.PERSON.value -> true
        chaynsCode.type == CameraPreview.ChaynsCodeType.FIXEDTRANSACTION.value -> true
        chaynsCode.type == CameraPreview.ChaynsCodeType.SHOPORTRANSACTION.value -> true
        chaynsCode.type == CameraPreview.ChaynsCodeType.SENDMONEYTOLOCATION.value -> true
        chaynsCode.type == CameraPreview.ChaynsCodeType.DIALOGIFRAME.value || chaynsCode.type == CameraPreview.ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value -> true
        else -> false
    }

    /**
     * Gives one 200 ms pulse. On API 26+ it uses a one-shot effect tagged with alarm usage. Older
     * versions use the pattern 0, 200 (no delay, then 200 ms on) with repeat index -1, meaning it
     * plays once. Failures are ignored.
     */
    private fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrationEffect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(vibrationEffect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            } else {
                val pattern = longArrayOf(0, 200)
                vibrator.vibrate(pattern, -1)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true only for short-code-host URLs that are not vouchers, that contain an
     * extractable code, and that match none of the excluded path patterns. Callback mode for the
     * web view and blank input are always rejected.
     */
    private fun shouldProcessCode(qrCodeUrl: String): Boolean {
        if (qrCodeUrl.isBlank()) return false
        if (activity.isChaynsWebViewCallback) return false

        val detectedCode = (if (qrCodeUrl.startsWith("https://")) {
            qrCodeUrl
        } else "https://$qrCodeUrl")
            .replace("voucher?c:", "voucher?c=")
            .replace("/gutschein?c:", "/gutschein?c=")
            .replace("/gutscheine?c:", "/gutscheine?c=")

        // Ignore quiz urls
        if (detectedCode.contains("stadtquiz.de") || detectedCode.contains("wmw-quiz.de")) return false

        // Ignore wayfinding qr codes
        if (detectedCode == "https://chayns.cc/wayter") return false

        val isVoucher = detectedCode.contains("/voucher?c=") || detectedCode.contains("/voucher/") || detectedCode.contains("/gutschein?c=")
                || detectedCode.contains("/gutscheine?c=")

        if (detectedCode.contains("chayns.cc") && !isVoucher) {
            if (detectedCode.extractQRCodeFromUrl() == null) return false
            // Any excluded pattern rejects the URL. The regex matches a slash followed by two
            // five-digit groups joined by a hyphen, such as /12345-67890.
            if (detectedCode.contains(Regex("/[0-9]{5}-[0-9]{5}"))
                || detectedCode.contains("chayns.cc/pc/")
                || detectedCode.contains("chayns.cc/key/")
                || detectedCode.contains("/login/")
                || detectedCode.contains("/person/")
                || detectedCode.contains("/ticket/")
                || detectedCode.contains("/device/")
                || detectedCode.contains("/djukeboxlogin/")
                || detectedCode.contains("/djukebox/")
            ) return false
        } else return false

        return true
    }

    /**
     * Reports nearby BLE devices along with the scanned code, device identity, last GPS fix and
     * local time. It runs only in the main app, for short-code-host URLs, with location
     * permission, GPS enabled and Bluetooth enabled.
     */
    private fun scanBleDevicesForQrCode(qrCodeUrl: String) {
        if (!SlitteApp.isChaynsApp()) return
        if (!qrCodeUrl.lowercase(Locale.getDefault()).contains("chayns.cc")) return

        // 1. Extract Qr Code
        var scanCode = qrCodeUrl.substring(qrCodeUrl.lastIndexOf("/") + 1)
        // A query parameter wins over the last path segment. For a/b?c=AB12, the path segment
        // would be b?c=AB12, but the code becomes AB12. Without c=, a/b/XYZ gives XYZ.
        if (qrCodeUrl.lowercase(Locale.ROOT).contains("c=")) {
            val params = qrCodeUrl.substring(qrCodeUrl.lastIndexOf("?") + 1)
            scanCode = params.substring(params.lastIndexOf("c=") + 2)
        }

        // 2. Check AccessStates
        if (!PermissionManager.PERMISSIONS.LOCATION.hasAllPermissionGranted() || DeviceManager.getDeviceState(activity, "gps") != GetAccessStateCall.DeviceStatus.ENABLED || !BluetoothManager.getInstance().isBluetoothEnabled) return

        // 3. Generate/Get unique DeviceId
        val uniqueDeviceId = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_BLE_SCAN_UNIQUE_DEVICE_ID", null) ?: run {
            // On the first run the id is only created and stored. No report is sent until a later
            // scan finds it.
            Log.e(TAG, "ScanBleDevicesForQrCode. Missing uniqueDeviceId. Create new one!")
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_BLE_SCAN_UNIQUE_DEVICE_ID", UUID.randomUUID().toString())
            return
        }

        // 4. Build ScanDevice object
        val osVersion = Build.VERSION.SDK_INT.toString()
        val scanDevice = Blescan.ScanDevice.newBuilder()
            .setUniqueDeviceId(uniqueDeviceId)
            .setOperatingSystem("Android")
            .setOsVersion(osVersion)
            .build()

        // 5. Get last GPS Position
        val (longitude, latitude) = try {
            // getLastKnownLocation may return null or throw without permission. Both cases leave
            // the position unset rather than stopping the report.
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            Pair(lastLocation?.longitude, lastLocation?.latitude)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.w(TAG, e, "ScanBleDevicesForQrCode. Failed to get location")
            Pair(null, null)
        }

        // 6. Build GeoPosition object
        val geoPoint = if (longitude != null && latitude != null) {
            Blescan.GeoPoint.newBuilder()
                .setLatitude(latitude)
                .setLongitude(longitude)
                .build()
        } else null

        // 7. Build DeviceTime object
        val now = System.currentTimeMillis()
        // The zone offset is converted from milliseconds to fractional minutes. For example,
        // 7,200,000 ms at UTC+2 gives 120.0.
        val offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000.0 / 60
        val deviceTime = Blescan.ProtoDateTimeOffset.newBuilder()
            .setTimestamp(now)
            .setOffsetMinutes(offsetMinutes)
            .build()

        // 8. Scan for devices in area
        BleManager(activity).scanAllBleDevices { nearbyDevices ->
            if (nearbyDevices != null && nearbyDevices.size > 0) {
                // The upload happens only when the scan finds at least one device. The position is
                // attached only if both coordinates were available.
                val scanBuilder = Blescan.Scan.newBuilder()
                    .setCallingCode(scanCode)
                    .setDeviceTime(deviceTime)
                    .setScanDevice(scanDevice)
                    .addAllNearbyDevices(nearbyDevices)
                geoPoint?.let { scanBuilder.setPosition(it) }
                val scan = scanBuilder.build()

                // 9. Send scan info to DataDirt
                sendBleDevicesToDataDirt(scan)
            }
        }
    }

    /**
     * Used only to log when forceWeb overrides a type that executeQrCode could handle.
     */
    private fun canProcessCodeType(type: Int): Boolean {
        return type == CameraPreview.ChaynsCodeType.REQUEST.value
                || type == CameraPreview.ChaynsCodeType.SITE.value
                || type == CameraPreview.ChaynsCodeType.TAPP.value
                || type == CameraPreview.ChaynsCodeType.DIALOGIFRAME.value
                || type == CameraPreview.ChaynsCodeType.OPEN_DOCUMENT_SCANNER.value
                || type == CameraPreview.ChaynsCodeType.UNITYMODEL.value
    }

    private fun sendBleDevicesToDataDirt(scan: Blescan.Scan) {
        // The Scan message is serialized to protobuf bytes and posted. The reply is discarded, and
        // the response is closed to free the connection.
        val body = scan.toByteArray().toRequestBody("application/protobuf".toMediaType())
        val request = Request.Builder()
            .url("https://cube.vendor.example/datadirt/Scan")
            .header("User-Agent", SlitteApp.getUserAgent())
            .header("Authorization", "Bearer ${LoginManager.getInstance().currentToken}")
            .header("Content-Type", "application/protobuf")
            .post(body)
            .build()
        dataDirtClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "sendBleDevicesToDataDirt onFailure")
            }

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
    }

    companion object {
        private const val INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE"
        private const val INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT"

        /**
         * Shared log tag, also visible to other classes in the module.
         */
        internal const val TAG = "QRCodeManager"
    }
}
