package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.action.general.ProvideLocationTrackingCall.TrackingParams
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.sdk.login.facebook.NewFacebookManager
import com.Renrivo.android.sdk.login.tobit.TobitSession
import com.Renrivo.android.sdk.login.tobit.models.AccountType
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.sdk.login.tobit.models.WebTokenData
import com.Renrivo.android.slitte.ForceLoginActivity
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.StartLoginActivity
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.events.OnConfirmLoginEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.Google.GoogleData
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.helpers.OkHttpClientHelper
import com.amazon.identity.auth.device.AuthError
import com.amazon.identity.auth.device.api.authorization.AuthCancellation
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult
import com.amazon.identity.auth.device.api.workflow.RequestContext
import com.facebook.CallbackManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import com.squareup.otto.Subscribe
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.lang.ref.WeakReference
import java.time.OffsetDateTime
import kotlin.math.abs

/**
 * Holds the login of the app: the session opened with a web token (from the login dialog, a login
 * link or a sign-in provider), its renewal before it expires, the guarded accounts and the logout.
 * The session's token is kept in the preferences, so a login survives a restart.
 *
 * Web views whose page registered login callbacks are told about a changed token (ACCESS_TOKEN_CHANGE),
 * a finished login (LOGIN) and a confirmed login (RECONFIRMLOGIN).
 */
class LoginManager private constructor() {

    var tobitSession: TobitSession? = null
        private set

    var loginActivityStarted = false

    var amazonRequestContext: RequestContext? = null

    internal var azureClientApp: IMultipleAccountPublicClientApplication? = null

    internal var oAuth2Code: String? = null

    internal var checkedToken = false

    internal var logData: LogData? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var renewJob: Job? = null

    /** Server date and the elapsed realtime it arrived at, while the device clock is not trusted. */
    private var serverTime: Pair<Long, Long>? = null

    private var serverIndex = 0

    private var pushTokenRegistered = false

    /** Answers the sign-in provider login that is under way (call 160). */
    private var authCallback: ((Any) -> Unit)? = null

    private val webViews = ArrayList<WeakReference<IChaynsWebView>>()

    init {
        restoreSession()
        EventBus.getInstance().register(this)
    }

    // region person and token

    val isLoggedIn: Boolean
        get() = tobitSession?.isOpen == true

    val isFBLoggedIn: Boolean
        get() = NewFacebookManager.getINSTANCE().isLoggedIn

    /** The main session's token, whichever account is selected. */
    @get:JvmName("webTokenValue")
    val webToken: String?
        get() = tobitSession?.token

    fun getWebToken(): String? = webToken

    /** True without a token, and once the token's expiry has passed (by the server's clock when the device's is untrusted). */
    val isWebTokenExpired: Boolean
        get() {
            val data = tobitSession?.tokenData ?: return true
            return data.expires * 1000 <= now()
        }

    /** The person the session belongs to. */
    @get:JvmName("personIDValue")
    val personID: String?
        get() = tobitSession?.tokenData?.personId

    fun getPersonID(): String? = personID

    val firstName: String?
        get() = tobitSession?.tokenData?.firstName

    val lastName: String?
        get() = tobitSession?.tokenData?.lastName

    /** The account selected in the accounts menu; null while the main account is selected. */
    private val currentGuardedAccount: GuardedAccount?
        get() = SlitteActivity.instance?.accountsMenu
            ?.takeIf { it.accountsList != null }
            ?.getCurrentAccount()
            ?.takeIf { it.accountType == AccountType.GUARDED && it.personId != personID }

    /** The person the app acts for: a selected guarded account, else the session's person. */
    @get:JvmName("currentPersonIdValue")
    val currentPersonId: String?
        get() = currentGuardedAccount?.personId ?: personID

    fun getCurrentPersonId(): String? = currentPersonId

    val currentToken: String?
        get() = currentGuardedAccount?.let { it.guardedAccountData?.token } ?: webToken

    @get:JvmName("currentFirstNameValue")
    val currentFirstName: String?
        get() = currentGuardedAccount?.firstname ?: firstName

    fun getCurrentFirstName(): String? = currentFirstName

    @get:JvmName("currentLastNameValue")
    val currentLastName: String?
        get() = currentGuardedAccount?.lastname ?: lastName

    fun getCurrentLastName(): String? = currentLastName

    val currentName: String
        get() = listOfNotNull(currentFirstName, currentLastName).joinToString(" ")

    val currentTobitUserId: Int?
        get() = currentGuardedAccount?.webTokenData?.tobitUserId ?: tobitSession?.tokenData?.tobitUserId

    /** Decodes the payload of "header.payload.signature". Throws when the token has no such payload. */
    fun deserializeToken(token: String?): WebTokenData {
        val parts = token?.split(".") ?: throw IllegalArgumentException("No token")
        require(parts.size == 3) { "Token is no JWT" }
        val json = String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        return Gson().fromJson(json, WebTokenData::class.java)
            ?.takeIf { !it.personId.isNullOrEmpty() }
            ?: throw IllegalArgumentException("Token without person")
    }

    /** Guarded tokens carry their expiry as ISO-8601 date; an unreadable one counts as expired. */
    fun isGuardedTokenExpired(expires: String): Boolean =
        try {
            OffsetDateTime.parse(expires).toInstant().toEpochMilli() <= now()
        } catch (e: Exception) {
            Log.w(TAG, e, "Guarded token expiry unreadable", LogData().add("expires", expires))
            true
        }

    // endregion

    // region login

    /**
     * Opens the login dialog. The reconfirm dialog asks the logged-in person to log in again; its
     * result goes to the page's RECONFIRMLOGIN callback.
     */
    @JvmOverloads
    fun login(activity: Activity?, isReconfirm: Boolean, loginType: LoginTypes = LoginTypes.None, permissions: ArrayList<String>? = null) {
        val from = activity ?: return
        val intent = Intent(from, TobitLoginActivity::class.java).apply {
            putExtra(TobitLoginActivity.INTENT_EXTRA_SHOW_DIALOG, true)
            putExtra(TobitLoginActivity.INTENT_EXTRA_RECONFIRM_DIALOG, isReconfirm)
            putExtra(TobitLoginActivity.INTENT_EXTRA_LOGIN_TYPE_FACEBOOK, loginType == LoginTypes.Facebook)
            putExtra(TobitLoginActivity.INTENT_EXTRA_LOGIN_TYPE_TOBIT, loginType == LoginTypes.None)
            permissions?.let { putStringArrayListExtra(TobitLoginActivity.INTENT_EXTRA_PERMISSIONS, it) }
        }
        from.startActivity(intent)
    }

    /** The result of a sign-in provider goes back to the page that asked for it (call 160). */
    fun login(authLoginResponse: AuthLoginResponse) {
        val callback = authCallback
        authCallback = null
        if (callback == null) {
            Log.w(TAG, "Provider login result without a waiting page", LogData().add("provider", authLoginResponse.provider))
            return
        }
        callback(authLoginResponse)
    }

    /** A login link hands over a token. */
    fun openTobitSession(loginType: LoginTypes, token: String): Boolean {
        val data = try {
            deserializeToken(token)
        } catch (e: Exception) {
            Log.w(TAG, e, "openTobitSession: token unreadable")
            return false
        }

        tobitSession = TobitSession(loginType, token, data)
        saveSession()

        val logstashData = LogstashData().add("loginType", loginType).add("expired", isWebTokenExpired)
        logstashData.personId = data.personId ?: "null"
        Log.i(TAG, "Session opened", logstashData)

        // A token that has already expired is kept like any expired session: nothing is loaded
        // with it and it is renewed at once, which ends the session when the server refuses it.
        if (isWebTokenExpired) {
            renewWebToken(true)
            return true
        }

        onSessionOpened(loginType, true)
        return true
    }

    /** The login dialog's page (call 52) hands over a token. */
    fun openTobitSession(token: String): Boolean = openTobitSession(LoginTypes.None, token)

    /** As [openTobitSession], and offers the typed credentials to the device's password store. */
    fun openTobitSession(activity: Activity, token: String, alias: String, password: String): Boolean {
        val opened = openTobitSession(token)
        if (opened) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    CredentialManager.create(activity).createCredential(activity, CreatePasswordRequest(alias, password))
                } catch (e: Exception) {
                    Log.i(TAG, "Credentials not saved", LogData().add("reason", e.message))
                }
            }
        }
        return opened
    }

    /** With [isNewLogin] the page that asked for the login is answered and the dialog closes. */
    private fun onSessionOpened(loginType: LoginTypes, isNewLogin: Boolean) {
        startRenewLoop()

        val ctx = context
        if (ctx != null) {
            // The navigation of the site is loaded for the person; once it is there the app goes
            // on to the main screen (OnStartSlitteActivityEvent).
            ctx.startServiceIntent(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Tabs))
            scope.launch { requestUserData() }
        }

        notifyWebViews(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, Unit)
        if (!isNewLogin) return

        val state = if (loginType == LoginTypes.Facebook) TobitLoginCall.STATES.FACEBOOK else TobitLoginCall.STATES.TOBIT
        notifyWebViews(ChaynsWebViewCallback.LOGIN, TobitLoginCall.TobitLoginCallResponse(state))
        // The dialog has done its job; a reconfirm dialog closes after its own answer.
        TobitLoginActivity.instance?.takeIf { !it.isReConfrirmDialog }?.finish()
    }

    @Subscribe
    fun onConfirmLogin(event: OnConfirmLoginEvent) {
        notifyWebViews(ChaynsWebViewCallback.RECONFIRMLOGIN, TobitLoginCall.TobitLoginCallResponse(event.state))
        if (event.state == TobitLoginCall.STATES.SUCCESS) TobitLoginActivity.instance?.finish()
    }

    /**
     * Signs in with a provider; the result arrives through [login] (AuthLoginResponse) and goes to
     * [callback]. Google answers in TobitLoginActivity.onActivityResult (or from its web dialog with
 * [forceWeb]), Apple through AppleActivity.
     */
    fun authProviderLogin(activity: Activity?, forceWeb: Boolean, provider: AuthProvider, callback: (Any) -> Unit) {
        val from = activity ?: return
        authCallback = callback
        when (provider) {
            AuthProvider.Google -> if (forceWeb) showGoogleWebLogin(from) else {
                val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build()
                from.startActivityForResult(GoogleSignIn.getClient(from, options).signInIntent, TobitLoginActivity.GOOGLE_RESULTCODE)
            }
            AuthProvider.Apple -> {
                val url = "$APPLE_AUTH_URL?redirect_uri=$APPLE_REDIRECT_URL"
                from.startActivity(Intent(from, AppleActivity::class.java).putExtra(AppleActivity.APPLE_URL_EXTERN, url))
            }
            AuthProvider.Amazon -> {
                val requestContext = RequestContext.create(from)
                requestContext.registerListener(AmazonAuthorizeListener())
                amazonRequestContext = requestContext
                AuthorizationManager.authorize(AuthorizeRequest.Builder(requestContext).build())
            }
            AuthProvider.Facebook -> silentFacebookConnect(from, null, ArrayList(), callback)
            else -> login(AuthLoginResponse(provider, null).apply {
                loginState = LoginStates.Error.value
                error = "${provider.name} login is not available"
            })
        }
    }

    /** Google's consent in a web dialog; GoogleAuthWebViewClient swaps the returned code for a token. */
    private fun showGoogleWebLogin(activity: Activity) {
        oAuth2Code = null
        val dialog = Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = GoogleAuthWebViewClient(dialog, this)
        dialog.setContentView(webView)
        dialog.show()
        webView.loadUrl(GoogleData.authUrl)
    }

    private inner class AmazonAuthorizeListener : AuthorizeListener() {
        override fun onSuccess(result: AuthorizeResult) {
            login(AuthLoginResponse(AuthProvider.Amazon, result.accessToken).apply { loginState = LoginStates.Successful.value })
        }

        override fun onError(error: AuthError) {
            login(AuthLoginResponse(AuthProvider.Amazon, null).apply {
                loginState = LoginStates.Error.value
                this.error = error.message
            })
        }

        override fun onCancel(cancellation: AuthCancellation) {
            login(AuthLoginResponse(AuthProvider.Amazon, null).apply { loginState = LoginStates.Canceled.value })
        }
    }

    /** Answers with the Facebook token once the Facebook login carries [permissions]. */
    fun silentFacebookConnect(activity: Activity?, callbackManager: CallbackManager?, permissions: ArrayList<String>?, callback: ((Any) -> Unit)?) {
        NewFacebookManager.getINSTANCE().login(activity, callbackManager, permissions) { token ->
            val response = AuthLoginResponse(AuthProvider.Facebook, token)
            response.loginState = if (token != null) LoginStates.Successful.value else LoginStates.Canceled.value
            callback?.invoke(response)
        }
    }

    /** Asks Facebook for more permissions; the page's LOGIN callback gets whether they were granted. */
    fun requestPermissions(activity: Activity?, callbackManager: CallbackManager?, permissions: ArrayList<String>) {
        NewFacebookManager.getINSTANCE().login(activity, callbackManager, permissions) { token ->
            notifyWebViews(ChaynsWebViewCallback.LOGIN, token != null)
        }
    }

    // endregion

    // region logout

    /**
     * Ends the login. With [onlyFacebook] only the Facebook login ends and the session stays.
     * The tokens are invalidated at the server, then [postLogout] clears the app's state.
     */
    fun logout(onlyFacebook: Boolean, source: String) {
        val logstashData = LogstashData().add("source", source).add("onlyFacebook", onlyFacebook)
        logstashData.personId = personID ?: "null"
        Log.i(TAG, "logout", logstashData)

        val token = webToken
        val guardedToken = currentGuardedAccount?.guardedAccountData?.token
        if (!onlyFacebook) {
            amazonRequestContext?.context?.let { AuthorizationManager.signOut(it, AmazonLogoutListener()) }
        }
        scope.launch {
            if (onlyFacebook) {
                invalidateChaynsTokens(true, null, null)
            } else {
                invalidateChaynsTokens(false, token, guardedToken)
                clearLoginNavigation()
            }
        }
    }

    /** Clears the state of the ended login and returns to where a logged-out user starts. */
    fun postLogout() {
        if (tobitSession?.isOpen == true) return

        stopRenewLoop(true)
        tobitSession = null
        saveSession()
        pushTokenRegistered = false
        notifyWebViews(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, Unit)

        val ctx = context ?: return
        if (!SettingsManager.getINSTANCE(ctx).isForceLogin) return
        val target = if (SlitteApp.isChaynsApp) StartLoginActivity::class.java else ForceLoginActivity::class.java
        ctx.startActivity(Intent(ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    fun clearTobitSession() {
        stopRenewLoop(true)
        tobitSession = null
        saveSession()
    }

    // endregion

    // region token renewal

    /** The page asks for a fresh token (call 55); the new one reaches the pages as ACCESS_TOKEN_CHANGE. */
    fun renewTobitAccessToken(force: Boolean) {
        renewWebToken(force)
    }

    /** Asks the server whether the token is still valid; TokenRenewCallback handles the answer. */
    internal fun validateToken(checkAgain: Boolean) {
        val token = webToken ?: return
        logData = LogData()
        val request = Request.Builder().url("$AUTH_URL/token").header("Authorization", "Bearer $token").get().build()
        OkHttpClientHelper.getCertificateClient().newCall(request).enqueue(TokenRenewCallback(checkAgain, this))
    }

    /**
     * Exchanges the token for a new one. Without [force] only a token close to its expiry is
     * renewed. A refused token (401) ends the session.
     */
    internal fun renewWebToken(force: Boolean) {
        val token = webToken ?: return
        val expires = tobitSession?.tokenData?.expires ?: 0
        if (!force && expires * 1000 - now() > RENEW_BEFORE_EXPIRY_MS) return

        val request = Request.Builder()
            .url("$AUTH_URL/token/renew")
            .header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody())
            .build()
        OkHttpClientHelper.getCertificateClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "RenewWebToken failed")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (it.code == 401 || it.code == 403) {
                        Log.w(TAG, "RenewWebToken refused", LogData().add("code", it.code))
                        logout(false, "Token renewal refused")
                        return
                    }
                    val newToken = readToken(it) ?: return
                    val data = try {
                        deserializeToken(newToken)
                    } catch (e: Exception) {
                        Log.e(TAG, e, "RenewWebToken: new token unreadable")
                        return
                    }
                    val session = tobitSession ?: return
                    if (data.personId != session.tokenData?.personId) return
                    val wasExpired = isWebTokenExpired
                    session.renew(newToken, data)
                    saveSession()
                    Log.i(TAG, "RenewWebToken. Token renewed")
                    if (wasExpired) onSessionOpened(session.loginType, false) else {
                        startRenewLoop()
                        notifyWebViews(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE, Unit)
                    }
                }
            }
        })
    }

    /** Renews the token shortly before it expires, for as long as the session lasts. */
    internal fun startRenewLoop() {
        renewJob?.cancel()
        renewJob = scope.launch {
            while (isActive && isLoggedIn) {
                val expires = (tobitSession?.tokenData?.expires ?: return@launch) * 1000
                delay((expires - now() - RENEW_BEFORE_EXPIRY_MS).coerceAtLeast(MIN_RENEW_INTERVAL_MS))
                if (isActive) renewWebToken(false)
            }
        }
    }

    /** With [clearServerTime] the server's clock is forgotten as well. */
    internal fun stopRenewLoop(clearServerTime: Boolean) {
        renewJob?.cancel()
        renewJob = null
        if (clearServerTime) serverTime = null
    }

    /** Counts the time on from the server's date while the device clock is wrong. */
    internal fun startServerTimeLoop(serverDate: Long) {
        serverTime = serverDate to SystemClock.elapsedRealtime()
        startRenewLoop()
    }

    /** The device clock is trusted while it is within a few minutes of the server's. */
    internal fun onServerDate(serverDate: Long) {
        val valid = abs(serverDate - System.currentTimeMillis()) < MAX_CLOCK_DIFFERENCE_MS
        Preferences.setPreference(context, isSystemTimeValidatedPreference, valid)
        if (valid) serverTime = null
    }

    private fun now(): Long =
        serverTime?.let { (date, at) -> date + SystemClock.elapsedRealtime() - at } ?: System.currentTimeMillis()

    private fun readToken(response: Response): String? =
        try {
            response.body?.string()?.let { Gson().fromJson(it, JsonObject::class.java)?.get("token")?.asString }
        } catch (e: Exception) {
            Log.e(TAG, e, "Token reply unreadable", LogData().add("code", response.code))
            null
        }

    // endregion

    // region guarded accounts and other tokens

    /** Fetches the token of a guarded person into its account of the session. */
    fun requestGuardedPersonToken(personId: String, callback: ValueCallback<Boolean>?) {
        val token = webToken
        if (token == null) {
            callback?.onReceiveValue(false)
            return
        }
        logData = LogData().add("guardedPersonId", personId)
        val request = Request.Builder().url("$AUTH_URL/token/guarded/$personId").header("Authorization", "Bearer $token").get().build()
        OkHttpClientHelper.getCertificateClient().newCall(request).enqueue(GuardedPersonTokenCallback(callback, this, personId))
    }

    /** A token for a location's own services: the status code and the token (null unless 200). */
    suspend fun getLocationAccessToken(siteId: String, logErrors: Boolean = true): Pair<Int, String?> = withContext(Dispatchers.IO) {
        val token = currentToken ?: return@withContext 401 to null
        val request = Request.Builder().url("$AUTH_URL/token/location/$siteId").header("Authorization", "Bearer $token").get().build()
        try {
            OkHttpClientHelper.getCertificateClient().newCall(request).execute().use {
                it.code to (if (it.code == 200) readToken(it) else null)
            }
        } catch (e: IOException) {
            if (logErrors) Log.w(TAG, e, "getLocationAccessToken failed", LogData().add("siteId", siteId))
            -1 to null
        }
    }

    /** The location tracking the page started last, as LocationTrackingService stored it. */
    fun getLocationTrackingSettings(): TrackingParams? {
        val json = Preferences.getPreference(context, "PREF_LOCATION_TRACKING_SETTINGS", null as String?) ?: return null
        return try {
            Gson().fromJson(json, TrackingParams::class.java)
        } catch (e: Exception) {
            Log.w(TAG, e, "Location tracking settings unreadable")
            null
        }
    }

    // endregion

    // region smart client (David) servers

    /** Sends the device's push token to the server once per session, or again with [force]. */
    fun registerDevicePushToken(force: Boolean) {
        if (!isLoggedIn || (pushTokenRegistered && !force)) return
        pushTokenRegistered = true
        context?.startServiceIntent(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration))
    }

    fun setServerIndex(index: Int) {
        serverIndex = index
    }

    /** Makes the server at the current index the default one, unless a known default is set. */
    fun checkSmartClientServer() {
        val siteIds = serversMap.keys.filterNotNull().sorted()
        if (siteIds.isEmpty()) {
            disableSmartClient()
            return
        }
        val default = SlitteApp.getDefaultServer()
        if (default == null || default !in siteIds) {
            SlitteApp.setDefaultServer(siteIds[serverIndex.coerceIn(0, siteIds.size - 1)])
        }
    }

    fun disableSmartClient() {
        serversMap.clear()
        SlitteApp.setDavidServers(null)
        Preferences.setPreference(context, Globals.PREF_DAVID3_AVAILABLE, false)
    }

    fun updateSmartClientBadges() {
        SlitteActivity.getInstance()?.setBottomTabBadges()
    }

    // endregion

    // region session store and web views

    /** Remembers a web view whose page may register login callbacks. */
    fun addWebView(webView: IChaynsWebView) {
        synchronized(webViews) {
            webViews.removeAll { it.get() == null || it.get() === webView }
            webViews.add(WeakReference(webView))
        }
    }

    /** The pages' callbacks take a non-null value; ACCESS_TOKEN_CHANGE carries none (Unit). */
    fun notifyWebViews(callback: ChaynsWebViewCallback, value: Any) {
        val views = synchronized(webViews) { webViews.mapNotNull { it.get() } }
        Handler(Looper.getMainLooper()).post {
            views.forEach { it.fireCallback(callback, value) }
        }
    }

    private fun restoreSession() {
        val token = Preferences.getPreference(context, PREF_WEB_TOKEN, null as String?) ?: return
        val type = Preferences.getPreference(context, PREF_LOGIN_TYPE, null as String?)
        try {
            tobitSession = TobitSession(LoginTypes.values().firstOrNull { it.name == type } ?: LoginTypes.None, token, deserializeToken(token))
            // The server says whether the stored token still counts; TokenRenewCallback goes on from there.
            validateToken(false)
        } catch (e: Exception) {
            Log.w(TAG, e, "Stored session unreadable")
        }
    }

    private fun saveSession() {
        Preferences.setPreference(context, PREF_WEB_TOKEN, tobitSession?.token)
        Preferences.setPreference(context, PREF_LOGIN_TYPE, tobitSession?.loginType?.name)
    }

    // endregion

    companion object {
        val TAG: String = LoginManager::class.java.name

        const val isSystemTimeValidatedPreference = "PREF_IS_SYSTEM_TIME_VALIDATED"

        private const val PREF_WEB_TOKEN = "PREF_TOBIT_WEB_TOKEN"
        private const val PREF_LOGIN_TYPE = "PREF_TOBIT_LOGIN_TYPE"

        private const val AUTH_URL = "https://auth.platform.example/v2"
        private const val APPLE_AUTH_URL = "https://auth.service.example/v2/login/apple"
        private const val APPLE_REDIRECT_URL = "https://auth.service.example/v2/redirect/apple"

        private const val RENEW_BEFORE_EXPIRY_MS = 10 * 60 * 1000L
        private const val MIN_RENEW_INTERVAL_MS = 60 * 1000L
        private const val MAX_CLOCK_DIFFERENCE_MS = 5 * 60 * 1000L

        var context: Context? = null
            get() = SlitteApp.getAppContext() ?: field

        /** David server site id to endpoint, as the navigation reported them. */
        private val serversMap = HashMap<String?, String?>()

        @JvmStatic
        fun getServersMap(): HashMap<String?, String?> = serversMap

        @Volatile
        private var INSTANCE: LoginManager? = null

        @get:JvmName("instanceValue")
        val instance: LoginManager
            get() = getInstance()

        @JvmStatic
        @JvmOverloads
        fun getInstance(context: Context? = null): LoginManager {
            if (context != null) this.context = context.applicationContext
            INSTANCE?.let { return it }
            return synchronized(this) { INSTANCE ?: LoginManager().also { INSTANCE = it } }
        }
    }
}
