/*
 * Routes numbered login calls from a web page to LoginManager, SlitteActivity, TobitLoginActivity
 * and the event bus. initFactory maps each call id to a handler, and each handler either acts at
 * once or stores an answer function on the web view under a ChaynsWebViewCallback key. Those
 * stored answers fire later, when the login state changes, which is why the web view is handed to
 * LoginManager at construction. login, facebookLogin and requestPermissions all use the LOGIN key.
 * The logged-in and Facebook checks read LoginManager afresh on every call, so each branch sees
 * the state at that moment.
 */
package com.Renrivo.android.slitte.web.call

import android.content.Intent
import android.text.TextUtils
import com.Renrivo.android.chayns.api.models.MyChaynsPushContents
import com.Renrivo.android.chayns.calls.ChaynsCallFactory
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.extensions.getSourceId
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.AccessToken
import com.Renrivo.android.slitte.data.model.CurrentAccounts
import com.Renrivo.android.slitte.data.model.GlobalInformation
import com.Renrivo.android.slitte.data.model.MyChaynsPushData
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import java.util.Objects
import kotlin.reflect.KFunction

/**
 * Each instance is bound to one web view, and every handler reads its activity, tab and Facebook
 * settings from that view.
 */
class ChaynsLoginFactory(private val webView: IChaynsWebView) : ChaynsCallFactory {
    companion object {
        /**
         * Used as the log tag by logoutUser and logout.
         */
        private val TAG = ChaynsLoginFactory::class.java.name
    }

    init {
        // The page's login callbacks are answered when the login changes.
        LoginManager.getInstance().addWebView(webView)
    }

    /**
     * Maps call ids to handlers. The ids are not contiguous.
     */
    override fun initFactory(): Map<Int, KFunction<*>> {
        // Order in mapOf does not affect lookup, so 66 and 58 can sit between other ids. If a key
        // were repeated, the last pair would win.
        return mapOf(
            52 to ::handleTobitWebtokenLoginCall,
            53 to ::silentFacebookConnect,
            54 to ::handleTobitLoginCall,
            55 to ::renewTobitAccessToken,
            56 to ::logoutUser,
            66 to ::handleAccessTokenChangeCall,
            58 to ::openOPMTapp,
            160 to ::authProviderLogin,
            165 to ::chaynsLocationBrowserLogin,
            256 to ::notifyAutoLoginResult,
            270 to ::registerDavidServerChange,
            285 to ::getGuardedAccounts,
            286 to ::switchAccount
        )
    }

    /**
     * Logins the user into Tobit
     *
     * @param tobitAccessToken Token of the Tobit account
     */
    fun handleTobitWebtokenLoginCall(tobitAccessToken: String, alias: String?, password: String?) {
        // The safe cast gives null for any other host activity, so the reconfirm shortcut below
        // applies only inside TobitLoginActivity.
        val activity = webView.activity as? TobitLoginActivity

        // While the reconfirm dialog is shown, the token goes to SlitteActivity and the method
        // returns. No Facebook logout and no session opening happen on this path.
        if (activity != null && activity.isReConfrirmDialog) {
            SlitteActivity.getInstance()?.sendConfirmLogin(tobitAccessToken)
            return
        }

        // An existing Facebook login is ended through logout(), which logs with source prefix
        // "Call 52", before the Tobit session is opened.
        if (isFBLoggedIn()) {
            logout()
        }

        // Both alias and password must be present for the credential overload. If either is null,
        // only the token is used.
        if (alias != null && password != null) {
            openTobitSession(tobitAccessToken, alias, password)
        } else {
            openTobitSession(tobitAccessToken)
        }
    }

    fun silentFacebookConnect() {
        // Only a TobitLoginActivity host triggers the connect. It passes null as the callback, so
        // no result is returned to the page.
        if (webView.activity != null && webView.activity is TobitLoginActivity) {
            LoginManager.getInstance().silentFacebookConnect(webView.activity, webView.facebookCallbackManager, webView.fbPermissions, null)
        }
    }

    fun handleTobitLoginCall(
        urlParam: String,
        fbPermissions: ArrayList<String>?,
        confirmLogin: Boolean,
        callback: (Any) -> Unit,
    ) {
        // confirmLogin skips every state check. The answer arrives later through the
        // RECONFIRMLOGIN callback set in openLoginDialog.
        if (confirmLogin) {
            openLoginDialog(callback)
            return
        }

        // This branch does not return, so the checks below still run after ALREADY_LOGGED_IN is
        // sent.
        if (isLoggedIn()) {
            callback(TobitLoginCall.TobitLoginCallResponse(TobitLoginCall.STATES.ALREADY_LOGGED_IN))
        }

        // A null permission list counts as size 0. For example, a user who is logged out and
        // passes null gets a plain login. A user who is logged in and passes null matches no
        // branch and gets only ALREADY_LOGGED_IN.
        if (!isLoggedIn() && (fbPermissions?.size ?: 0) == 0) {
            login(urlParam) { callback(it) }
        } else if (!isFBLoggedIn() && (fbPermissions?.size ?: 0) > 0) { // no fb connected
            // The size > 0 test guarantees fbPermissions is non-null here, so the !! cannot throw.
            facebookLogin(urlParam, fbPermissions!!) { callback(it) }
        } else if (isFBLoggedIn() && (fbPermissions?.size ?: 0) > 0) { // fb is connected & we have permissions
            // A false result maps to CANCEL. A true result is checked against the Facebook state
            // after the request: FACEBOOK if still connected, otherwise TOBIT.
            requestPermissions(urlParam, fbPermissions!!, object : Callback<Boolean> {
                override fun callback(result: Boolean) {
                    if (!result) {
                        callback.invoke(TobitLoginCall.TobitLoginCallResponse(TobitLoginCall.STATES.CANCEL))
                    } else if (isFBLoggedIn()) {
                        callback.invoke(TobitLoginCall.TobitLoginCallResponse(TobitLoginCall.STATES.FACEBOOK))
                    } else {
                        callback.invoke(TobitLoginCall.TobitLoginCallResponse(TobitLoginCall.STATES.TOBIT))
                    }
                }
            })
        }
    }

    private fun openLoginDialog(callback: (Any) -> Unit) {
        // Without an activity the method returns before registering the callback, so the page
        // receives no answer.
        val activity = webView.activity ?: return

        // The answer function is registered before the activity check, so it is in place even when
        // a login activity is already open.
        webView.setCallback(ChaynsWebViewCallback.RECONFIRMLOGIN) { value: Any -> callback(value) }

        // If a TobitLoginActivity instance already exists, no second one is started.
        TobitLoginActivity.getInstance()?.let {
            return
        } ?: run {
            val intent = Intent(activity, TobitLoginActivity::class.java)
            // The extra marks the new activity as a reconfirm dialog.
            intent.putExtra("INTENT_EXTRA_RECONFIRM_DIALOG", true)
            activity.startActivity(intent)
        }
    }

    fun renewTobitAccessToken() {
        LoginManager.getInstance().renewTobitAccessToken(true)
    }

    fun logoutUser() {
        // Collecting diagnostics is wrapped in try/catch, so a failure while building the log data
        // still lets the logout below run.
        try {
            val logstashData = LogstashData()
            // Tab, tapp and site details are collected only in the chayns app with a live
            // SlitteActivity. Otherwise the log carries only the person id entry.
            if (SlitteApp.isChaynsApp() && SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.let {
                    if (it.customBottomNavigationView != null) {
                        logstashData.add("currentTabIndex", it.customBottomNavigationView!!.currentTabIndex)
                    }
                }
                logstashData.add("lastSelectedTappId", SlitteActivity.getInstance()?.navigationManager?.currentTappId)
                webView.tab?.let {
                    logstashData.add("tappId", it.tappID)
                }
                logstashData.add("lastSavedSiteId", SlitteActivity.getInstance()?.currentSiteId)
                logstashData.add("isChaynsSiteViewCreated", SlitteActivity.getInstance()?.isChaynsSiteViewCreated)
            }
            // When no person id is known, the key is still written with null, so every log entry
            // has the field.
            if (LoginManager.getInstance()?.personID != null) {
                logstashData.setPersonId(LoginManager.getInstance()?.personID!!)
            } else {
                logstashData.add("PersonId", null)
            }

            Log.i(TAG, "logoutUser", logstashData)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "logoutUser Log exception")
        }

        // The "Call 56" prefix tags this logout's source. It passes false, whereas logout() passes
        // true.
        val sourceId = webView.getSourceId("Call 56 - ")
        Objects.requireNonNull(LoginManager.getInstance()).logout(false, sourceId)
    }

    /**
     * Registers a listener which triggers once login/logout happens
     *
     * @param enabled  If true, the listener is registered, otherwise removed
     * @param callback Callback function to return the value
     */
    fun handleAccessTokenChangeCall(enabled: Boolean, callback: (Any?) -> Unit) {
        // Passing false removes the ACCESS_TOKEN_CHANGE slot, so the page stops receiving login
        // and logout notifications.
        if (enabled) {
            registerAccessTokenChange { value -> callback(value) }
        } else {
            unregisterAccessTokenChange()
        }
    }

    fun openOPMTapp(params: ArrayList<String>?) {
        val mappedTappId = -2
        // Tab selection goes through the EventBus as a TAPPID event rather than by calling the
        // activity directly.
        EventBus.getInstance().post(OnSelectTapEvent(mappedTappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
    }

    fun authProviderLogin(
        provider: AuthProvidersLoginCall.AuthProvider,
        callback: (Any) -> Unit,
        scopes: Array<String>?,
        forceWeb: Boolean,
    ) {
        //Check if activity is not null and if its a instance of loginactivity or slitteactivity or webActivity
        if (webView.activity != null && (webView.activity is TobitLoginActivity || webView.activity is SlitteActivity || webView.activity is WebActivity)) {
            // When the view has no permission list, a new empty list is used instead.
            var permissions = webView.fbPermissions

            if (permissions == null) {
                permissions = ArrayList()
            }

            // Explicit scopes take priority. The location settings' Facebook permissions are added
            // only when scopes are null or empty. For example, scopes ["email"] adds just "email",
            // whatever the settings hold.
            if (scopes != null && scopes.isNotEmpty()) {
                permissions.addAll(scopes.toList())
            } else {
                val locationSettings = SettingsManager.getINSTANCE(webView.activity).locationSettings
                if (locationSettings != null && locationSettings.fbPermissions.size > 0) {
                    permissions.addAll(locationSettings.fbPermissions)
                }
            }

            // The silent Facebook connect is used only when web login is not forced, the app is
            // the chayns app and the provider is Facebook. Every other combination goes to
            // authProviderLogin, which does not receive the permission list.
            if (forceWeb || !SlitteApp.isChaynsApp() || provider != AuthProvidersLoginCall.AuthProvider.Facebook) {
                LoginManager.getInstance()!!.authProviderLogin(webView.activity, forceWeb, provider, callback)
            } else {
                Objects.requireNonNull(
                    LoginManager.getInstance()
                )
                    .silentFacebookConnect(webView.activity, webView.facebookCallbackManager, permissions, callback)
            }
        }
    }

    fun chaynsLocationBrowserLogin() {
        // Hosts other than SlitteActivity ignore this call.
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).reLoginOnChaynsLocation()
        }
    }

    fun notifyAutoLoginResult(enabled: Boolean) {
        // The site id comes from the SlitteActivity singleton. A missing activity or an empty id
        // ends the call.
        val siteId = SlitteActivity.getInstance()?.currentSiteId

        if (TextUtils.isEmpty(siteId)) {
            return
        }

        // Passing false does nothing and does not remove an existing entry. A new entry is added
        // only when none exists for the site, so repeated calls create no duplicates.
        if (enabled && !MyChaynsPushManager.getINSTANCE().isMyChaynsPushExist(siteId)) {
            val contents = MyChaynsPushContents()

            contents.isEnabled = true
            contents.siteId = siteId

            val myChaynsPushData = MyChaynsPushData(contents)

            MyChaynsPushManager.getINSTANCE().addMyChaynsPushContents(myChaynsPushData, null)
        }
    }

    fun registerDavidServerChange(callback: (Any?) -> Unit) {
        // Outside the chayns app the page never gets an answer. When logged out it gets null
        // instead of the value.
        webView.setCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE) { value: Any ->
            if (SlitteApp.isChaynsApp()) {
                if (isLoggedIn()) {
                    callback(value)
                } else {
                    callback(null)
                }
            }
        }
    }

    fun getGuardedAccounts(callback: (Any) -> Unit) {
        // The answer is always a fresh CurrentAccounts instance, built when the call arrives.
        callback(CurrentAccounts())
    }

    fun switchAccount(personId: String, isIncognito: Boolean) {
        // Hosts other than SlitteActivity ignore the switch.
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).switchAccount(personId, isIncognito)
        }
    }

    /**
     * Called from handleTobitWebtokenLoginCall to drop a Facebook login before a Tobit session is
     * opened.
     */
    fun logout() {
        try {
            val logstashData = LogstashData()
            if (SlitteApp.isChaynsApp() && SlitteActivity.getInstance() != null) {
                SlitteActivity.getInstance()?.let {
                    if (it.customBottomNavigationView != null) {
                        logstashData.add("currentTabIndex", it.customBottomNavigationView!!.currentTabIndex)
                    }
                }
                logstashData.add("lastSavedSiteId", SlitteActivity.getInstance()?.currentSiteId)
                logstashData.add("isChaynsSiteViewCreated", SlitteActivity.getInstance()?.isChaynsSiteViewCreated)
            }
            if (LoginManager.getInstance()?.personID != null) {
                logstashData.setPersonId(LoginManager.getInstance()?.personID!!)
            } else {
                logstashData.add("PersonId", null)
            }

            Log.i(TAG, "logout", logstashData)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "logout Log exception")
        }

        val sourceId = webView.getSourceId("Call 52 - ")
        LoginManager.getInstance().logout(true, sourceId)
    }

    /**
     * Open a new session with Tobit
     *
     * @param tobitAccessToken Specifies which Tobit account to login with
     */
    fun openTobitSession(tobitAccessToken: String, alias: String, password: String) {
        // Outside TobitLoginActivity no session is opened and nothing is reported back.
        if (webView.activity is TobitLoginActivity) {
            LoginManager.getInstance().openTobitSession(
                webView.activity,
                tobitAccessToken,
                alias,
                password
            )
        }
    }

    /**
     * @param tobitAccessToken Specify the tobit access token to log in with
     */
    fun openTobitSession(tobitAccessToken: String) {
        // Unlike the credential overload, this one checks the host but does not pass the activity
        // to LoginManager.
        if (webView.activity is TobitLoginActivity) {
            LoginManager.getInstance().openTobitSession(tobitAccessToken)
        }
    }

    private fun requestPermissions(origin: String?, permissions: ArrayList<String>, callback: Callback<Boolean>) {
        // The origin is stored on the view before login starts, so it is available when the LOGIN
        // answer is handled.
        webView.setTobitLoginExtraParams(origin)
        // The LOGIN answer is unwrapped with !!, so this path relies on a non-null Boolean.
        webView.setCallback(ChaynsWebViewCallback.LOGIN) { value: Boolean? ->
            callback.callback(value!!)
        }

        LoginManager.getInstance().requestPermissions(
            webView.activity,
            webView.facebookCallbackManager,
            permissions
        )
    }

    private fun facebookLogin(origin: String?, permissions: ArrayList<String>, callback: Callback<Any>) {
        webView.setTobitLoginExtraParams(origin)
        webView.setCallback(ChaynsWebViewCallback.LOGIN) { value: Any -> callback.callback(value) }

        // Facebook login is started with the given permission list, and its result comes back
        // through the LOGIN callback set just above.
        Objects.requireNonNull(LoginManager.getInstance())
            .login(webView.activity, false, LoginTypes.Facebook, permissions)
    }

    private fun login(origin: String?, callback: Callback<Any>) {
        webView.setTobitLoginExtraParams(origin)
        webView.setCallback(ChaynsWebViewCallback.LOGIN) { value: Any -> callback.callback(value) }

        val settings = SettingsManager.getINSTANCE(webView.activity)

        // When force login is set, no login is started here. The LOGIN callback stays registered
        // and is answered only if another flow triggers it.
        if (!settings.isForceLogin) {
            Objects.requireNonNull(LoginManager.getInstance()).login(webView.activity, false)
        }
    }

    private fun registerAccessTokenChange(callback: Callback<Any>) {
        // The answer is built when the change fires, not when it is registered. In the chayns app
        // with a chayns web view it is GlobalInformation for the tab; otherwise it is the current
        // token, or null when none exists.
        webView.setCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) {
            if (SlitteApp.isChaynsApp() && webView.isChaynsWeb()) {
                callback.callback(GlobalInformation(webView.tab))
            } else if (LoginManager.getInstance().currentToken != null) {
                callback.callback(AccessToken(LoginManager.getInstance().currentToken!!))
            } else {
                callback.callback(null)
            }
        }
    }

    private fun unregisterAccessTokenChange() {
        webView.removeCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE)
    }

    /**
     * Read afresh each time, so the checks in handleTobitLoginCall can see different states.
     */
    private fun isLoggedIn(): Boolean {
        return LoginManager.getInstance().isLoggedIn
    }

    internal fun isFBLoggedIn(): Boolean {
        return LoginManager.getInstance().isFBLoggedIn
    }
}
