/*
 * Acts as a blocking network client that pushes local settings and device tokens to a versioned
 * REST API over OkHttp, and pulls server configuration back into manager singletons and
 * Preferences. A separate gRPC call fetches site design settings. Requests authorized with
 * tobitAccessToken go through apiClient, while those using currentToken or no token go through
 * guardedApiClient. Both clients add the same headers. Tokens are snapshots taken in init and
 * updateAccessToken, so updateAccessToken must run after the login state changes. Several fetches
 * are throttled by timestamps and locks in the companion object, so the throttle is shared by
 * every instance. Results go to SettingsManager, TabManager, MyChaynsPushManager and FileManager,
 * and changes are announced through EventBus.
 */
package com.Renrivo.android.slitte.network

import android.os.Build
import android.text.TextUtils
import android.webkit.MimeTypeMap
import com.Renrivo.android.api.base.Utils
import com.Renrivo.android.api.base.response.BaseResponse
import com.Renrivo.android.chayns.api.models.Image
import com.Renrivo.android.chayns.api.models.Suffix
import com.Renrivo.android.chayns.api.models.request.DeviceTokenRequest
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse
import com.Renrivo.android.chayns.api.models.response.MyChaynsPushResponse
import com.Renrivo.android.chayns.api.models.response.PushSettingsResponse
import com.Renrivo.android.chayns.api.models.response.TappSuffixesResponse
import com.Renrivo.android.chayns.api.models.response.TappsResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.getRequestId
import com.Renrivo.android.extensions.shutDownManagedChannel
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.slitte.BasicRequest
import com.Renrivo.android.slitte.Platform
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SiteSettingsServiceGrpc
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp.Companion.appContext
import com.Renrivo.android.slitte.SlitteApp.Companion.getUserAgent
import com.Renrivo.android.slitte.SlitteApp.Companion.isChaynsApp
import com.Renrivo.android.slitte.SlitteApp.Companion.isGooglePlayServicesAvailable
import com.Renrivo.android.slitte.SlitteApp.Companion.isProductDevice
import com.Renrivo.android.slitte.SlitteApp.Companion.siteID
import com.Renrivo.android.slitte.amazon.AmazonMessageJobBase
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.FileUploadResponse
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.grpc.GrpcClientInterceptor
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.network.events.OnTabsChangedEvent
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.ResourceService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import io.grpc.ManagedChannel
import io.grpc.ManagedChannelBuilder
import io.grpc.Status
import io.grpc.StatusRuntimeException
import java.io.File
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Objects
import java.util.Timer
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLPeerUnverifiedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.Buffer

class SlitteDataConnector : NetworkConnectorInterface() {

    /**
     * Built once per instance on first access, which is normally inside the first request's
     * interceptor. It is then reused in the User-Agent header and in apiToken.
     */
    private val udid by lazy {
        createUdid()
    }

    /**
     * Sent as the Accept-Language header by all three clients; computed once and never refreshed
     * for this instance.
     */
    private val language by lazy {
        createLanguage()
    }
    /**
     * Reported right after the product token in User-Agent, giving a header such as " chayns/7028
     * (Android 14) <udid>".
     */
    private val appVersion by lazy {
        7028
    }

    /**
     * Serializes request models into JSON bodies and parses every JSON response body into its
     * response class.
     */
    private val gson by lazy {
        createGson()
    }

    /**
     * Derived once as the md5 of "<udid>-<locationId>" and sent as X-Api-Key by apiClient and
     * guardedApiClient. For example, udid "abc" with location id 42 hashes the string "abc-42".
     * Because the value is lazy, it keeps its first result for the lifetime of this instance.
     */
    private val apiToken by lazy {

        val locationId = try {
            // A null appContext or null resources falls through to the "378" default via the elvis
            // operator. A failing resource lookup reaches the catch block below, which yields the
            // same default.
            appContext?.resources?.getInteger(R.integer.locationid)?.toString() ?: "378"
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "ApiToken locationId failed")

            "378"
        }

        Utils.md5("${udid}-${locationId}")
    }

    private val installerSource by lazy {
        createInstallerSource()
    }

    /**
     * Holds the currentToken in effect when getTappSuffixes last passed its throttle. A token that
     * differs from it lets the next call bypass the throttle window.
     */
    private var oldCurrentToken: String? = ""

    /**
     * A copy of LoginManager.webToken that callers read when they build a request. It stays stale
     * until updateAccessToken runs again.
     */
    private var tobitAccessToken: String? = null

    /**
     * A copy of LoginManager.currentToken, used in the Bearer header of guardedApiClient calls. It
     * is refreshed only by updateAccessToken.
     */
    private var currentToken: String? = null

    private var apiClient: OkHttpClient

    private var guardedApiClient: OkHttpClient


    /**
     * Recomputed on every access as the base path plus the integer location id, with no trailing
     * slash, so callers append paths such as "/Tapp/". For example, location 1234 with "/Tapp/"
     * yields ".../v0.5/1234/Tapp/". When appContext is null nothing is appended. When the lookup
     * throws, "378" is appended instead.
     */
    private val url: String
        get() {
            var url = "https://api.example/v0.5/"
            try {
                if (appContext != null && appContext?.resources != null) {
                    url += appContext?.resources?.getInteger(R.integer.locationid).toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "getUrl")
                url += "378"
            }
            return url
        }

    /**
     * Snapshots both tokens and builds both clients, so the non-null client fields are assigned
     * before any method can use them.
     */
    init {
        tobitAccessToken = LoginManager.getInstance().webToken
        currentToken = LoginManager.getInstance().currentToken

        apiClient = getOkhttpClient()
        guardedApiClient = getGuardedOkhttpClient()
    }

    /**
     * Alle grundlegenden Daten für einen HTTP Request
     */
    private fun getOkhttpClient(): OkHttpClient {
        // The interceptor rebuilds each outgoing request. header() replaces any existing value
        // with the same name, while headers the caller set and the interceptor does not touch,
        // such as Authorization, pass through unchanged.
        val httpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        val interceptor = Interceptor { chain ->
            val mOrigin = chain.request()
            val mOriginalRequest: Request.Builder = mOrigin.newBuilder()
            val userAgent = if (isChaynsApp) {
                " mychayns"
            } else {
                " chayns"
            }


            // The first request evaluates the lazy udid, installerSource, apiToken and language on
            // the calling thread. The product token keeps its leading space, so the header value
            // starts with a space. The installer source is appended only when it is non-null.
            mOriginalRequest.header(
                "User-Agent",
                "$userAgent/$appVersion (Android ${Build.VERSION.RELEASE}) $udid${if (installerSource == null) "" else " $installerSource"}"
            )
            // Content-Type is forced to JSON on every request, GETs included, no matter which body
            // type the caller supplied.
            mOriginalRequest.header("Content-Type", "application/json")
            mOriginalRequest.header("X-Api-Key", apiToken)
            mOriginalRequest.header("Accept-Language", language)

            // Re-applies the original method and body, so POST bodies reach the server unchanged
            // after the headers are rewritten.
            mOriginalRequest.method(mOrigin.method, mOrigin.body)

            val mRequest = mOriginalRequest.build()
            return@Interceptor chain.proceed(mRequest)
        }
        httpBuilder.addInterceptor(interceptor)

        return httpBuilder.build()
    }

    /**
     * Adds exactly the same four headers as getOkhttpClient. The two clients differ only in which
     * requests callers send through them.
     */
    private fun getGuardedOkhttpClient(): OkHttpClient {
        val httpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        val interceptor = Interceptor { chain ->
            val mOrigin = chain.request()
            val mOriginalRequest: Request.Builder = mOrigin.newBuilder()
            val userAgent = if (isChaynsApp) {
                " mychayns"
            } else {
                " chayns"
            }

            mOriginalRequest.header(
                "User-Agent",
                "$userAgent/$appVersion (Android ${Build.VERSION.RELEASE}) $udid${if (installerSource == null) "" else " $installerSource"}"
            )
            mOriginalRequest.header("Content-Type", "application/json")
            mOriginalRequest.header("X-Api-Key", apiToken)
            mOriginalRequest.header("Accept-Language", language)

            mOriginalRequest.method(mOrigin.method, mOrigin.body)

            val mRequest = mOriginalRequest.build()
            return@Interceptor chain.proceed(mRequest)
        }
        httpBuilder.addInterceptor(interceptor)

        return httpBuilder.build()
    }

    /**
     * Posts the locally stored push settings to the user endpoint when logged in, or to the device
     * endpoint otherwise. On HTTP 200 or 201 it records setPushSaved(true). Other codes are logged
     * with their request id, and exceptions are logged as warnings and swallowed. It does nothing
     * when SettingsManager has no push settings. The call blocks on execute(), so it must run off
     * the main thread.
     */
    fun savePushSettings() {
        try {
            if (SettingsManager.getINSTANCE(appContext).pushSettings != null) {

                // The endpoint is chosen by the login state at call time, not by which token
                // happens to be cached.
                val response = if (LoginManager.getInstance().isLoggedIn) {
                    val requestBody: RequestBody = gson.toJson(SettingsManager.getINSTANCE(appContext).pushSettings).toRequestBody()
                    val requestBuilder: Request.Builder = Request.Builder()
                        .url("$url/User/PushSettings/")
                        .post(requestBody)

                    if (LoginManager.getInstance().isLoggedIn) {
                        // Uses the tobitAccessToken snapshot, so a login made without a later
                        // updateAccessToken call still sends the old token.
                        requestBuilder.header("Authorization", "Bearer " + tobitAccessToken)
                    }
                    val request = requestBuilder.build()
                    apiClient.newCall(request).execute()
                } else {
                    val requestBody: String = gson.toJson(SettingsManager.getINSTANCE(appContext).pushSettings)
                    val mediaBody = requestBody.toRequestBody()
                    val requestBuilder: Request.Builder = Request.Builder()
                        .url("$url/DeviceSettings/PushSettings/")
                        .post(mediaBody)
                    if (LoginManager.getInstance().isLoggedIn) {
                        requestBuilder.header("Authorization", "Bearer " + tobitAccessToken)
                    }
                    val request = requestBuilder.build()
                    apiClient.newCall(request).execute()
                }

                // Only 200 and 201 count as saved here. Any other code, 204 included, leaves the
                // saved flag untouched and is logged.
                if (response.code == 200 || Objects.requireNonNull(response).code == 201) {
                    SettingsManager.getINSTANCE(appContext).setPushSaved(true)
                } else {
                    Log.e(TAG, "SlitteDataConnector - savePushSettings response code not valid", LogData()
                        .add("code", response.code)
                        .add("request_id", response.getRequestId()))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - savePushSettings was not successful")
        }
    }

    /**
     * Runs only when push contents exist, the user is logged in, and the site id built from two
     * string resources matches one fixed value. In every other case it returns silently. On 200 or
     * 201 it sets the same pushSaved flag as savePushSettings.
     */
    fun saveMyChaynsPush() {
        if (MyChaynsPushManager.getINSTANCE().myChaynsPushContents != null && LoginManager.getInstance().isLoggedIn) {
            // appContext must be set. This lookup sits outside the try block, so a null context
            // propagates to the caller. The match is done on the joined string and ignores case.
            val siteid =
                appContext!!.getString(R.string.site_id1) + appContext!!.getString(R.string.site_id2)

            if (!siteid.equals("6002108989", ignoreCase = true)) {
                return
            }
            try {
                val requestBody: RequestBody = gson.toJson(MyChaynsPushManager.getINSTANCE().myChaynsPushContents).toRequestBody()
                val requestBuilder: Request.Builder = Request.Builder()
                    .url(url + "/mychayns/push/")
                    .post(requestBody)

                if (LoginManager.getInstance().isLoggedIn) {
                    requestBuilder.header("Authorization", "Bearer " + tobitAccessToken)
                }

                val request = requestBuilder.build()
                val response = apiClient.newCall(request).execute()

                if (response.code == 200 || Objects.requireNonNull(response).code == 201) {
                    SettingsManager.getINSTANCE(appContext).setPushSaved(true)
                } else {
                    Log.e(TAG, "SlitteDataConnector - saveMyChaynsPush response code not valid", LogData()
                        .add("code", response.code)
                        .add("request_id", response.getRequestId()))
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "SlitteDataConnector - saveMyChaynsPush was not successful")
            }

        }
    }

    /**
     * Resolves a push token and registers it with /DeviceSettings/. It returns true only for HTTP
     * 200, 201 or 204, and false when throttled, when the request throws, or for any other code.
     * Firebase supplies the token when Play Services is available. On Huawei and all other devices
     * the token is null, and an error is logged unless the device is an Amazon device.
     */
    fun saveDeviceToken(): Boolean {
        val token = when {
            isGooglePlayServicesAvailable -> // Firebase
                ChaynsFirebaseMessagingService.getTokenString(appContext)

            HuaweiMessageService.isHuaweiServicesAvailable() -> // Huawei
                null

            else -> {
                try {
                    // Amazon
                    if (!AmazonMessageJobBase.isAmazonDevice()) {
                        Log.e(TAG, "Missing GooglePlayServices and HuaweiMessageService or AmazonDeviceMessaging")
                    }

                    null
                } catch (e: NoClassDefFoundError) {
                    e.printStackTrace()
                    // Error
                    Log.e(TAG, e, "Missing GooglePlayServices and HuaweiMessageService or AmazonDeviceMessaging")

                    null
                }
            }
        }

        // The token is already resolved before this check, so a throttled call still queries the
        // token source. The timestamp is stored before the request, so a failed request also
        // blocks retries. For example, calls at t=10000 and t=13000 give 3000 < 4000, which
        // returns false, while a call at t=14000 proceeds.
        synchronized (deviceTokenLock) {
            val time = Calendar.getInstance().timeInMillis
            if (time - lastDeviceTokenTimestamp < DEVICE_TOKEN_TIMEOUT) {
                Log.v(TAG, "saveDeviceToken called twice in 5 seconds")
                return false
            } else {
                lastDeviceTokenTimestamp = time
            }
        }

        var response: Response? = null
        try {
            // When isChaynsApp is set, the request carries isNewUser. It is true when no
            // SlitteActivity instance exists, otherwise it is the negation of isSamePerson(). The
            // preference stores the inverse of isNewUser.
            val deviceTokenRequest: DeviceTokenRequest = if (isChaynsApp) {
                val isNewUser =
                    if (SlitteActivity.instance != null) !SlitteActivity.instance!!.isSamePerson() else true
                Preferences.setPreference(SlitteActivity.instance, "PREF_INTERSOM_IS_SAME_USER", !isNewUser)
                DeviceTokenRequest(token, null, isNewUser)
            } else {
                DeviceTokenRequest(token, null)
            }

            val requestJson: RequestBody = gson.toJson(deviceTokenRequest).toRequestBody()
            val requestBuilder: Request.Builder = Request.Builder()
                .url(url + "/DeviceSettings/")
                .post(requestJson)

            if (LoginManager.getInstance().isLoggedIn) {
                requestBuilder.header("Authorization", "Bearer " + tobitAccessToken)
            }
            val request = requestBuilder.build()
            response = apiClient.newCall(request).execute()

        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - saveDeviceToken was not successful")
        }

        // response stays null when building or executing the request threw, so the method then
        // returns false.
        var ok = false
        if (response != null) {
            Log.v(TAG, "SaveDeviceTokenResponse: ", LogData().add("response", response.code))
            // Codes of 400 and above are logged as errors. Success is decided separately below, so
            // other non-2xx codes return false without an error log.
            if (response.code >= 400) {
                Log.e(TAG, "SlitteDataConnector - saveDeviceToken response code not valid", LogData()
                    .add("code", response.code)
                    .add("request_id", response.getRequestId()))
            }
            if (response.code == 200 || response.code == 201 || response.code == 204) {
                ok = true
            }
        }

        return ok
    }

    /**
     * Fetches /DeviceSettings/ with currentToken and saves a response that passes checkResponse
     * into SettingsManager. It always returns Unit, so callers get no signal of success.
     * Non-successful HTTP responses are ignored without a log. Only bodies that parse but fail
     * checkResponse are logged.
     */
    fun getDeviceSettings(): Unit? {
        // The throttle window is claimed before the location check, so the early return for
        // location 378 also consumes it.
        synchronized (deviceSettingsLock) {
            val time = Calendar.getInstance().timeInMillis
            if (time - lastDeviceSettingsTimestamp < DEVICE_SETTINGS_TIMEOUT) {
                Log.v(TAG, "getDeviceSettings called twice in 5 seconds!")
                return Unit
            } else {
                lastDeviceSettingsTimestamp = time
            }
        }

        // Throws on a null appContext before the try block, so that exception reaches the caller.
        val appContext = appContext!!
        if (appContext.resources.getInteger(R.integer.locationid) == 378) {
            // not requested for location 378
            return Unit
        }

        try {
            val requestBuilder: Request.Builder = Request.Builder().url(url + "/DeviceSettings/")

            if (LoginManager.getInstance().isLoggedIn) {
                requestBuilder.header("Authorization", "Bearer " + currentToken)
            }
            val request = requestBuilder.build()
            val response: Response = guardedApiClient.newCall(request).execute()

            if (response.isSuccessful && response.body != null) {
                val body = response.body ?: return Unit
                // string() reads the whole body and closes it, so the body can be consumed only
                // once.
                val bodyString = body.string()
                val responseData: DeviceSettingsResponse = gson.fromJson(bodyString, DeviceSettingsResponse::class.java)
                if (checkResponse(responseData)) {
                    SettingsManager.getINSTANCE(appContext).saveDeviceSettingsResponse(responseData)
                } else {
                    Log.e(TAG, "SlitteDataConnector - getDeviceSettings response code not valid", LogData()
                        .add("code", response.code)
                        .add("request_id", response.getRequestId()))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - getDeviceSettings was not successful")
        }
        return Unit
    }

    /**
     * Launches the gRPC settings fetch on an IO coroutine. It then immediately starts
     * ResourceService, clears ColorManager and returns true without waiting. The return value
     * therefore never reflects the outcome of the fetch.
     */
    fun getLocationSettings(): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            var channel: ManagedChannel? = null
            try {
                val userAgentInterceptor = GrpcClientInterceptor()
                // A new TLS channel is built for every call, and the shutdown after the try/catch
                // closes it on both the success path and the caught-exception paths.
                channel = ManagedChannelBuilder.forTarget("settings.example")
                    .useTransportSecurity()
                    .userAgent(getUserAgent(isChaynsApp))
                    .intercept(userAgentInterceptor)
                    .idleTimeout(2, TimeUnit.MINUTES)
                    .build()
                // The blocking stub is acceptable here because the coroutine runs on
                // Dispatchers.IO.
                val stub = SiteSettingsServiceGrpc.newBlockingStub(channel)
                val request = BasicRequest.newBuilder().setSiteId(siteID).setPlatform(Platform.PLATFORM_APP).build()
                val response = stub.getSettings(request)

                var cacheImage: Image? = null

                // The logo etag is parsed as an integer timestamp, and the server metadata is
                // stored only when nothing is cached or the server value is newer. For example,
                // cached 5 with etag "7" is stored. An empty etag gives 0, which never replaces a
                // cached value of 0 or more. A non-numeric etag throws NumberFormatException,
                // which the generic catch handles, so the splash and background steps are skipped.
                if (response.data.design.logoImage != null) {
                    val savedLogoData = Preferences.getPreference(appContext, "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null)
                    if (savedLogoData != null) {
                        cacheImage = gson.fromJson(savedLogoData, Image::class.java)
                    }
                    val serverImage = Image()
                    serverImage.url = response.data.design.logoImage.url
                    serverImage.height = response.data.design.logoImage.height
                    serverImage.width = response.data.design.logoImage.width

                    if (!TextUtils.isEmpty(response.data.design.logoImage.etag)) {
                        serverImage.timestamp = Integer.parseInt(response.data.design.logoImage.etag)
                    } else {
                        serverImage.timestamp = 0
                    }

                    if (cacheImage == null || serverImage.timestamp > cacheImage.timestamp) {
                        Preferences.setPreference(appContext, "PREF_ACTIONBAR_LOGO_IMAGE_DATA", gson.toJson(serverImage))
                    }
                } else {
                    // A response without a logo clears the cached logo metadata.
                    Preferences.setPreference(appContext, "PREF_ACTIONBAR_LOGO_IMAGE_DATA", null)
                }

                if (response.data.design.splashImage != null) {
                    // The splash download is scheduled only when the etag is non-zero, the URL is
                    // non-empty and the etag differs from the cached timestamp. An equal etag does
                    // nothing. A zero etag or an empty URL deletes both the cached timestamp and
                    // the stored splash file.
                    val cachedTimestamp = Preferences.getPreference(appContext, "splashscreen_picture_timestamp", 0)

                    val imageTimestamp = if (!TextUtils.isEmpty(response.data.design.splashImage.etag)) {
                        Integer.parseInt(response.data.design.splashImage.etag)
                    } else {
                        0
                    }

                    val imageUrl = response.data.design.splashImage.url
                    if (imageTimestamp != 0 && !TextUtils.isEmpty(imageUrl)) {
                        if (imageTimestamp != cachedTimestamp && !TextUtils.isEmpty(imageUrl)) {
                            // Each scheduled download gets its own named Timer thread and starts
                            // 3000 ms later. The task receives this connector, the URL and the new
                            // timestamp.
                            Timer("SplashImage-Timer").schedule(SplashImageTask(this@SlitteDataConnector, imageUrl, imageTimestamp), 3000)
                        }
                    } else {
                        Preferences.removePreference(appContext, "splashscreen_picture_timestamp")
                        FileManager.deleteFile(FileManager.getImagePath(appContext, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))
                    }
                } else {
                    Preferences.removePreference(appContext, "splashscreen_picture_timestamp")
                    FileManager.deleteFile(FileManager.getImagePath(appContext, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png"))
                }

                if (response.data.design.headerBackgroundImage != null) {

                    // The cached timestamp defaults to -1, so with no stored value even an empty
                    // etag (0) triggers a download. The cached image is reused only when the file
                    // exists and the cached timestamp is at least the server one. For example,
                    // cached 12 with etag "12" and the file present posts
                    // OnAppBackgroundUpdate(true), while etag "13" schedules a download.
                    val cachedTimestamp = Preferences.getPreference(appContext, "app_background_timestamp", -1)

                    val file = File(FileManager.getImagePath(appContext, FileManager.eImageTypes.BackgroundImage, "app_background.png"))

                    val imageTimestamp = if (!TextUtils.isEmpty(response.data.design.headerBackgroundImage.etag)) {
                        Integer.parseInt(response.data.design.headerBackgroundImage.etag)
                    } else {
                        0
                    }

                    if (file.exists() && cachedTimestamp >= imageTimestamp) {
                        // Image already exists
                        EventBus.getInstance().post(OnAppBackgroundUpdate(true))
                    } else {
                        if (!TextUtils.isEmpty(response.data.design.headerBackgroundImage.url)) {
                            val imageUrl = response.data.design.headerBackgroundImage.url
                            Timer("AppBackgroundImage-Timer").schedule(BackgroundImageTask(this@SlitteDataConnector, imageUrl, imageTimestamp), 3000)
                        }
                    }
                } else {
                    // When the server has no background, cleanup and the
                    // OnAppBackgroundUpdate(false) event happen only if a timestamp was stored
                    // earlier. This keeps repeated calls from posting the event again.
                    if (Preferences.exists(appContext, "app_background_timestamp")) {
                        FileManager.deleteFile(FileManager.getImagePath(appContext, FileManager.eImageTypes.BackgroundImage, "app_background.png"))
                        Preferences.removePreference(appContext, "app_background_timestamp")
                        EventBus.getInstance().post(OnAppBackgroundUpdate(false))
                    }
                }
            } catch (e: StatusRuntimeException) {
                e.printStackTrace()
                // UNAVAILABLE, CANCELLED and DEADLINE_EXCEEDED are logged as warnings. Every other
                // status code is logged as an error.
                if (e.status.code == Status.UNAVAILABLE.code ||
                    e.status.code == Status.CANCELLED.code ||
                    e.status.code == Status.DEADLINE_EXCEEDED.code
                ) {
                    Log.w(TAG, e, "StatusRuntimeException. Failed to fetch gRPC location settings")
                } else {
                    Log.e(TAG, e, "StatusRuntimeException. Failed to fetch gRPC location settings")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed to fetch gRPC location settings")
            }
            channel?.shutDownManagedChannel()
        }

        // Download Resources
        appContext?.let {
            // The service starts while the coroutine may still be running, so resource downloads
            // do not wait for the new settings.
            it.startServiceIntent(ResourceService.Builder.build())
        }

        // The color state is cleared synchronously, before the gRPC results arrive.
        ColorManager.clearInstance()

        return true
    }

    /**
     * Re-reads both tokens and replaces both clients. The clients' interceptors add the same
     * headers as before, so later requests pick up the new authorization only because callers read
     * the refreshed token fields when they build each request.
     */
    fun updateAccessToken() {
        tobitAccessToken = LoginManager.getInstance().webToken
        currentToken = LoginManager.getInstance().currentToken

        apiClient = getOkhttpClient() // Und baue eine neue mit neuem AccessToken
        guardedApiClient = getGuardedOkhttpClient()
    }

    /**
     * Does nothing when logged out. The HTTP status is not checked: the body is parsed whatever
     * the code, and checkResponse alone decides whether responseData.data is saved. Unknown-host,
     * socket and timeout failures are logged as warnings, and any other exception as an error.
     */
    fun getUserPushSettings(): Unit? {
        if (!LoginManager.getInstance().isLoggedIn) {
            return Unit
        }
        try {
            val request: Request = Request.Builder()
                .url(url + "/User/PushSettings")
                .header("Authorization", "Bearer " + currentToken)
                .build()
            val response = guardedApiClient.newCall(request).execute()
            val body = response.body ?: return Unit
            val bodyString = body.string() ?: return Unit
            val responseData: PushSettingsResponse = gson.fromJson(bodyString, PushSettingsResponse::class.java)
            if (!checkResponse(responseData)) {
                return Unit
            }

            SettingsManager.getINSTANCE(appContext).saveUserPushSettings(responseData.data)
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            Log.w(TAG, e, "SlitteDataConnector - getUserPushSettings was not successful")
        } catch (e: SocketException) {
            e.printStackTrace()
            Log.w(TAG, e, "SlitteDataConnector - getUserPushSettings was not successful")
        } catch (e: SocketTimeoutException) {
            e.printStackTrace()
            Log.w(TAG, e, "SlitteDataConnector - getUserPushSettings was not successful")
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "SlitteDataConnector - getUserPushSettings was not successful")
        }
        return Unit
    }

    // region  Tapps ==========================================================================

    /**
     * Update/heals SinglePage configuration
     */
    fun getTapp(tappId: Int) {
        if (!isChaynsApp) {
            return
        }

        val timestamp = TabManager.getINSTANCE().timestamp

        // Request bauen
        val url = HttpUrl.Builder()
        // appContext!! is evaluated outside the try block, so a null context throws to the caller.
        val httpUrl: HttpUrl = url.scheme("https")
            .host("api.example")
            .addPathSegment("v0.5")
            .addPathSegment(appContext!!.resources.getInteger(R.integer.locationid).toString())
            .addPathSegment("Tapp")
            .addPathSegment(tappId.toString() + "")
            .addQueryParameter("timestamp", timestamp.toString())
            .build()

        val requestBuilder: Request.Builder = Request.Builder().url(httpUrl)

        if (LoginManager.getInstance().isLoggedIn) {
            requestBuilder.header("Authorization", "Bearer " + currentToken)
        }
        val request = requestBuilder.build()

        try {
            val response: Response = guardedApiClient.newCall(request).execute()

            if (!response.isSuccessful || response.body == null) {
                Log.e(TAG, "SlitteDataConnector - getTapp response code not valid", LogData()
                    .add("code", response.code)
                    .add("request_id", response.getRequestId()))
                return
            }
            val body = response.body ?: return
            val bodyString = body.string()

            val responseData: TappsResponse = gson.fromJson(bodyString, TappsResponse::class.java)
            if (checkResponse(responseData)) {
                if (responseData.data != null) {
                    val instance = TabManager.getINSTANCE()
                    instance.saveSingleResponse(responseData)
                    EventBus.getInstance().post(OnTabsChangedEvent(false, false))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - getTapp was not successful")
        }
    }

    /**
     * Update/heals Liste of Tapps
     */
    fun getTapps(): Unit? {
        if (!isChaynsApp) {
            return Unit
        }
        synchronized (tappsLock) {
            val time = Calendar.getInstance().timeInMillis
            if (time - lastTappsTimestamp < TAPPS_TIMEOUT) {
                Log.v(TAG, "getTapps called twice in 5 seconds!")
                return Unit
            } else {
                lastTappsTimestamp = time
            }
        }

        try {
            val requestBuilder: Request.Builder = Request.Builder().url(url + "/Tapp/")
            val request = requestBuilder.build()
            val response: Response = guardedApiClient.newCall(request).execute()

            if (!response.isSuccessful || response.body == null) {
                Log.e(TAG, "SlitteDataConnector - getTapps response code not valid", LogData()
                    .add("code", response.code)
                    .add("request_id", response.getRequestId()))
                return Unit
            }
            val body = response.body ?: return Unit
            val bodyString = body.string()

            val responseData: TappsResponse = gson.fromJson(bodyString, TappsResponse::class.java)
            handleTapps(responseData)
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - getTapps was not successful")
        }
        return Unit
    }

    /**
     * Holt Tapp Suffixe von chayns
     */
    fun getTappSuffixes(): Unit? {
        if (!isChaynsApp) {
            return Unit
        }


        val timestamp = TabManager.getINSTANCE().timestamp

        // Request bauen
        val url = HttpUrl.Builder()
        val httpUrl: HttpUrl = url.scheme("https")
            .host("api.example")
            .addPathSegment("v0.5")
            .addPathSegment(appContext!!.resources.getInteger(R.integer.locationid).toString())
            .addPathSegment("TappSuffix")
            .addQueryParameter("timestamp", timestamp.toString())
            .build()

        val requestBuilder: Request.Builder = Request.Builder().url(httpUrl)

        if (LoginManager.getInstance().isLoggedIn) {
            requestBuilder.header("Authorization", "Bearer " + currentToken)
        }
        val request = requestBuilder.build()
        try {
            val response: Response = guardedApiClient.newCall(request).execute()

            if (!response.isSuccessful || response.body == null) {
                Log.e(TAG, "SlitteDataConnector - getTappSuffixes response code not valid", LogData()
                    .add("code", response.code)
                    .add("request_id", response.getRequestId()))
                return Unit
            }
            val body = response.body ?: return Unit
            val bodyString = body.string()

            val responseData: TappSuffixesResponse = gson.fromJson(bodyString, TappSuffixesResponse::class.java)
            if (isProductDevice)
                return Unit

            synchronized (tappSuffixesLock) {
                val time = Calendar.getInstance().timeInMillis
                // The window is bypassed when the token has changed since the last applied call.
                // For example, token A applied at t=0 and called again at t=2000 is skipped, while
                // token B at t=2000 is applied and becomes oldCurrentToken.
                if (time - lastTappSuffixesTimestamp < TAPP_SUFFIXES_TIMEOUT && currentToken == oldCurrentToken) {
                    Log.v(TAG, "getTappSuffixes called twice in 5 seconds!")
                    return Unit
                } else {
                    lastTappSuffixesTimestamp = time
                }
            }

            oldCurrentToken = currentToken
            handleTappsSuffix(responseData)
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - getTappSuffixes was not successful")
        }
        return Unit
    }

    /**
     * Copies only the non-null entries into a new list and assigns it to TabManager. A response
     * that fails checkResponse still replaces the suffixes, with an empty list.
     */
    private fun handleTappsSuffix(response: TappSuffixesResponse) {
        val suffixes: MutableList<Suffix> = ArrayList()

        if (checkResponse(response)) {
            if (response.data != null && response.data.size > 0) {
                for (i in 0 until response.data.size) {
                    if (response.data[i] != null) {
                        suffixes.add(response.data[i])
                    }
                }
            }
        }
        TabManager.getINSTANCE().suffixes = ArrayList(suffixes)
    }

    /**
     * Applies the list only when the response is valid and has more than two entries. For example,
     * 2 entries are ignored and the stored timestamp is left alone. With 3 entries the list is
     * saved, the event is posted, and the timestamp is stored after the save.
     */
    private fun handleTapps(response: TappsResponse) {
        // Nur wenn checkResponse erfolgreich ist und mehr als zwei Seiten vorhanden sind
        if (checkResponse(response) && response.data != null && response.data.size > 2) {
            val instance = TabManager.getINSTANCE()
            instance.saveResponse(response, false)
            EventBus.getInstance().post(OnTabsChangedEvent(false, false))
        }

        // Vom response festhalten
        val timestamp = response.timestamp

        if (checkResponse(response) && response.data != null && response.data.size > 2) {
            // Heile Timestamp
            TabManager.getINSTANCE().timestamp = timestamp
        }
    }

    /**
     * Requires both a login and isChaynsApp. The timestamp query is fixed at 0, and the request
     * uses apiClient with tobitAccessToken. A throttled call or an invalid body calls
     * continueOnResponseError on the manager. An HTTP failure or an exception only logs and does
     * not notify the manager.
     */
    fun getMyChaynsPush(): Unit? {
        if (!LoginManager.getInstance().isLoggedIn) {
            return Unit
        }

        if (!isChaynsApp) {
            return Unit
        }

        // Request bauen
        val url = HttpUrl.Builder()
        // The URL is built before the throttle check, and appContext!! throws to the caller on a
        // null context.
        val httpUrl: HttpUrl = url.scheme("https")
            .host("api.example")
            .addPathSegment("v0.5")
            .addPathSegment(appContext!!.resources.getInteger(R.integer.locationid).toString())
            .addPathSegment("mychayns")
            .addPathSegment("push")
            .addQueryParameter("timestamp", 0.toString())
            .build()
        try {
            synchronized (myChaynsPushLock) {
                val time = Calendar.getInstance().timeInMillis
                if (time - lastMyChaynsPushTimestamp < MYCHAYNS_PUSH_TIMEOUT) {
                    Log.v(TAG, "getMyChaynsPush called twice in 5 seconds!")
                    MyChaynsPushManager.getINSTANCE().continueOnResponseError()
                    return Unit
                } else {
                    lastMyChaynsPushTimestamp = time
                }
            }

            val requestBuilder: Request.Builder = Request.Builder().url(httpUrl)

            if (LoginManager.getInstance().isLoggedIn) {
                requestBuilder.header("Authorization", "Bearer " + tobitAccessToken)
            }
            val request = requestBuilder.build()
            val response = apiClient.newCall(request).execute()

            if (!response.isSuccessful || response.body == null) {
                Log.e(TAG, "SlitteDataConnector - getMyChaynsPush response code not valid", LogData()
                    .add("code", response.code)
                    .add("request_id", response.getRequestId()))
                return Unit
            }

            val body = response.body ?: return Unit
            val bodyString = body.string()

            val responseData: MyChaynsPushResponse = gson.fromJson(bodyString, MyChaynsPushResponse::class.java)
            if (checkResponse(responseData)) {
                MyChaynsPushManager.getINSTANCE().saveMyChaynsPushResponse(responseData)
            } else {
                MyChaynsPushManager.getINSTANCE().continueOnResponseError()
            }
        } catch (e: Exception) {
            Log.w(TAG, e, "SlitteDataConnector - getMyChaynsPush was not successful")
        }
        return Unit
    }

    // endregion Tapps

    /**
     * Prüft, ob es eine helpful Rückgabe von einem Endpunkt gab
     */
    private fun <T : BaseResponse<*>> checkResponse(_response: T?): Boolean {
        return _response != null && _response.isSuccess && _response.data != null
    }

    //region FileUpload:

    /**
     * Sends a file to a given server url
     * @param filePath the full path to the file on the device (must not be null or undefined)
     * @param serverUrl an url, where the file should be sent to (must not be null or undefined)
     */
    fun sendFile(filePath: String?, serverUrl: String?) {
        // check if path and url are undefined or null
        if (filePath != null && filePath.isNotEmpty() && serverUrl != null && serverUrl.isNotEmpty()) {
            // Each access to apiFileClient builds a new OkHttpClient.
            val fileClient = apiFileClient
            try {
                val result = uploadFile(fileClient, serverUrl, filePath)
                if (result != null && (result.code == 200 || result.code == 201)) {
                    EventBus.getInstance().post(OnFileUploadResultEvent(FileUploadResponse(result)))
                } else {
                    EventBus.getInstance().post(OnFileUploadResultEvent())
                }
            } catch (e: Exception) {
                Log.e(TAG, "")
            }
        } else {
            EventBus.getInstance().post(OnFileUploadResultEvent())
        }
    }

    /**
     * Builds the necessary client for the upload process
     */
    private val apiFileClient: OkHttpClient
        get() {
            val httpBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
            val interceptor = Interceptor { chain ->
                val mOrigin = chain.request()
                val mOriginalRequest: Request.Builder = mOrigin.newBuilder()
                val userAgent = if (isChaynsApp) {
                    " mychayns"
                } else {
                    " chayns"
                }

                mOriginalRequest.header(
                    "User-Agent",
                    "$userAgent/$appVersion (Android ${Build.VERSION.RELEASE}) $udid"
                )
                mOriginalRequest.header("Authorization", "Bearer $tobitAccessToken")
                mOriginalRequest.header("Accept-Language", language)

                mOriginalRequest.method(mOrigin.method, mOrigin.body)
                val mRequest = mOriginalRequest.build()
                return@Interceptor chain.proceed(mRequest)
            }
            httpBuilder.addInterceptor(interceptor)
            return httpBuilder.build()
        }

    /**
     * Starts uploading a file to a server and returns the server response
     * @param okHttpClient The OkHttpClient to send a file with
     * @param serverUrl An url where the file should be sent to (must not be null or undefined)
     * @param path The full path to the file on the device (must not be null or undefined)
     * @return The server response, or null in case of an error or a missing file extension
     */
    @Throws(java.lang.Exception::class)
    private fun uploadFile(okHttpClient: OkHttpClient, serverUrl: String, path: String): Response? {
        var urlToServer = serverUrl
        try {
            // add "/" at the end of the url if the last character isn't "/" already
            if (!urlToServer.endsWith("/")) {
                urlToServer += "/"
            }
            val dotIndex = path.lastIndexOf('.')
            val extension = if (dotIndex > 0) path.substring(dotIndex + 1) else ""

            if (extension == "") {
                return null
            }
            val mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
            val sourceFile = File(path)
            val fileType = mimetype!!.toMediaType()

            // Sends a single form part named "files". The file name passes through
            // toHumanReadableAscii so it fits in the part header.
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "files",
                    toHumanReadableAscii(sourceFile.name),
                    sourceFile.asRequestBody(fileType)
                )
                .build()
            val request: Request = Request.Builder()
                .url(urlToServer)
                .post(requestBody)
                .build()

            return okHttpClient.newCall(request).execute()
        } catch (e: SSLPeerUnverifiedException) {
            throw e
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Holds the throttle state at class level, so every SlitteDataConnector instance shares the
     * same windows.
     */
    companion object {

        private const val SYS_NAME = "Android"
        private const val AUTH_HEADER = "Bearer "

        /**
         * These timestamps are written only inside their matching lock. Each holds the last
         * accepted call time in milliseconds.
         */
        @Volatile
        private var lastTappsTimestamp: Long = 0

        @Volatile
        private var lastTappSuffixesTimestamp: Long = 0

        @Volatile
        private var lastMyChaynsPushTimestamp: Long = 0

        @Volatile
        private var lastDeviceSettingsTimestamp: Long = 0

        @Volatile
        private var lastDeviceTokenTimestamp: Long = 0

        /**
         * A call is refused while fewer than 4000 ms have passed since the last accepted call to
         * the same endpoint.
         */
        private const val TAPPS_TIMEOUT: Long = 4000
        private const val TAPP_SUFFIXES_TIMEOUT: Long = 4000
        private const val MYCHAYNS_PUSH_TIMEOUT: Long = 4000
        private const val DEVICE_SETTINGS_TIMEOUT: Long = 4000
        private const val DEVICE_TOKEN_TIMEOUT: Long = 4000

        private val TAG = SlitteDataConnector::class.java.name



        /**
         * There is one lock per endpoint, so the throttles are independent. A getTapps call does
         * not block getMyChaynsPush.
         */
        private val tappsLock = Any()
        private val tappSuffixesLock = Any()
        private val myChaynsPushLock = Any()
        private val deviceSettingsLock = Any()
        private val deviceTokenLock = Any()

        // replaces every code point outside printable ASCII with '_'
        private fun toHumanReadableAscii(s: String): String {
            var s = s

            var i = 0
            val length: Int = s.length
            while (i < length) {
                val c: Int = s.codePointAt(i)
                if (c > 0x1f && c < 0x7f) {
                    i += Character.charCount(c)
                    continue
                }
                val buffer = Buffer()
                buffer.writeUtf8(s, 0, i)
                while (i < length) {
                    val codePoint: Int = s.codePointAt(i)
                    buffer.writeUtf8CodePoint(if (codePoint > 0x1f && codePoint < 0x7f) codePoint else '_'.code)
                    i += Character.charCount(codePoint)
                }
                return buffer.readUtf8()
            }

            // The original string is returned unchanged when every code point is printable, so no
            // buffer is allocated.
            return s
        }
    }
}
