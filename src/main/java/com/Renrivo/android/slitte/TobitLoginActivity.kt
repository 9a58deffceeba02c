/*
 * Hosts a web-based login dialog in a NewURLFragment and passes its outcome on to LoginManager and
 * StartLoginActivity. onCreate builds the dialog URL from the configured login URL plus query
 * flags, attaches the fragment and blocks touches until the web view reports a successful load.
 * The loaded callback set in the first onResume then calls showLoginActivity, which reveals the
 * dialog through JavaScript. Sign-in results, from the Google activity result and from event-bus
 * events, are wrapped in AuthLoginResponse objects and given to LoginManager.instance.login. One
 * live instance is tracked in the companion and in LoginManager.loginActivityStarted, and
 * onDestroy clears both only for that instance.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.AuthProvider
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall.LoginStates
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.AuthLoginResponse
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnConfirmLoginEvent
import com.Renrivo.android.slitte.events.OnInstaLoggedInEvent
import com.Renrivo.android.slitte.events.OnPaypalLoggedInEvent
import com.Renrivo.android.slitte.events.OnTwitterLoggedInEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.squareup.otto.Subscribe
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TobitLoginActivity : BaseFragmentWebActivity() {
    /**
     * Set once showLoginActivity has revealed the dialog; together with resetDialogShown it
     * decides whether onBackPressedCall does anything.
     */
    private var loginDialogShown = false

    /**
     * True when a stored reset-password parameter was appended to the URL; such a dialog skips
     * both the "&initialHidden" flag and the initial touch block.
     */
    private var resetDialogShown = false

    /**
     * Taken from INTENT_EXTRA_RECONFIRM_DIALOG. In this mode the URL gets "&confirmLogin=1",
     * StartLoginActivity is not notified, back finishes the activity and onDestroy posts a CANCEL
     * OnConfirmLoginEvent.
     */
    var isReConfrirmDialog = false

    @JvmField
    var doubleBackToExitPressedOnce = false

    private var lastViewLayoutParams: RelativeLayout.LayoutParams? = null

    /**
     * Tagged "LOGIN_DIALOG" with the device manufacturer in onCreate, and attached to this
     * activity's info log lines.
     */
    private var logstashData: LogstashData? = null

    /**
     * Guards the one-time setup in onResume, so the loaded callback and
     * onTobitLoginActivityCreated run only on the first resume.
     */
    private var isCreated = false

    /**
     * Kept so that onResume can re-apply the permissions to a web view that may not have existed
     * when setFBPermissions was called.
     */
    private var m_Permissions: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A second launch finishes here, before it touches instance or LoginManager state, so its
        // onDestroy leaves the live activity's state alone.
        if (LoginManager.instance.loginActivityStarted) {
            finish()
            return
        }
        instance = this

        if (intent.getBooleanExtra(INTENT_EXTRA_RECONFIRM_DIALOG, false)) isReConfrirmDialog =
            true
        // The orientation is not fixed on Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        LoginManager.instance.loginActivityStarted = true
        if (SettingsManager.getINSTANCE(this@TobitLoginActivity)
                .isForceLogin && supportActionBar != null
        ) supportActionBar!!.hide()
        var loginDialogURL: String =
            SettingsManager.getINSTANCE(this@TobitLoginActivity).loginDialogUrl ?: finish().run {
                return
            }
        setContentView(R.layout.base_activity)
        SlitteApp.setStatusBarColor(this, 0)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        // A pending reset-password parameter is appended once and then cleared from preferences,
        // so the next launch opens the normal dialog.
        if (Preferences.getPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM",
                                      null) !=
            null
        ) {
            loginDialogURL += Preferences.getPreference(SlitteApp.appContext,
                                                        "PREF_RESET_PASSWORD_PARAM", null)
            Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM",
                                      null)
            resetDialogShown = true
        } else if (!isReConfrirmDialog) loginDialogURL += "&initialHidden"
        // Placeholders are appended only when they are absent. Example: configured URL "U", no
        // reset parameter, not reconfirm, gives
        // "U&initialHidden&AppVersion=##version##&OS=##os##".
        if (!loginDialogURL.contains("##version##")) loginDialogURL +=
            "&AppVersion=" + "##version##"
        if (!loginDialogURL.contains("##os##")) loginDialogURL += "&OS=" + "##os##"
        if (isReConfrirmDialog) loginDialogURL += "&confirmLogin=1"
        val tab = Tab()
        tab.url = loginDialogURL
        tab.loadOnFirstShow = true
        tab.hideBackgroundIcon = true
        val tabArgs = Bundle()
        tabArgs.putParcelable("TAB_ARGS_PARCEL", tab)
        tabArgs.putBoolean("TAB_WITOUT_PROGRESS_BAR", true)
        tabArgs.putBoolean("TAB_WITOUT_BACKGOUND_ICON", true)
        tabArgs.putBoolean("TAB_WITHOUT_ERROR_PAGE", true)
        tabArgs.putBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT", true)
        tabArgs.putBoolean("TAB_WITHOUT_CODES_API", true)
        // The fragment is created through the fragment factory, gets the tab and its flag bundle
        // as arguments, and is added to llFragmentContainer.
        urlFragment =
            supportFragmentManager.fragmentFactory.instantiate(classLoader,
                                                               NewURLFragment::class.java.name) as NewURLFragment
        urlFragment!!.arguments = tabArgs
        supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, urlFragment!!)
            .commit()
        lastViewLayoutParams =
            findViewById<View>(R.id.lastView).layoutParams as? RelativeLayout.LayoutParams
        // Collapses lastView to zero height; the safe cast leaves the view as it is if its layout
        // params are not RelativeLayout params.
        lastViewLayoutParams?.height = 0
        // Registration lets the @Subscribe handlers below receive events; onDestroy unregisters.
        EventBus.getInstance().register(this)
        // Touches stay blocked until showLoginActivity clears the flag, so the hidden dialog
        // cannot be tapped while loading. A reset dialog is interactive at once.
        if (!resetDialogShown) window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val Manufaturer = Build.MANUFACTURER
        logstashData = LogstashData().apply { setCustomText("LOGIN_DIALOG") }
        logstashData?.add("Manufacturer", Manufaturer)
    }

    override fun onResume() {
        super.onResume()

        // Color 0 is fully transparent. Cache mode and permissions are applied on every resume,
        // not only the first.
        urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)
        urlFragment?.view?.setBackgroundColor(0)
        urlFragment?.webView?.setBackgroundColor(0)
        urlFragment?.webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        LoginManager.instance.amazonRequestContext?.onResume()

        if (!isCreated) {
            isCreated = true

            // Only a successful load reveals the dialog; after a failed load the window stays
            // untouchable and the dialog hidden.
            urlFragment?.webView?.setWebviewLoadedCallback { didLoad ->
                if (didLoad) {
                    showLoginActivity()
                }
            }

            // The reconfirm flow runs without StartLoginActivity, so it is told about this
            // activity only in the normal flow.
            if (!isReConfrirmDialog) {
                StartLoginActivity.instance?.onTobitLoginActivityCreated()
            }
        }
        Log.i(TAG, "onResume TobitLoginActivity", logstashData)
    }

    fun sendConfirmLogin(accessToken: String) {
        EventBus.getInstance()
            .post(OnConfirmLoginEvent(accessToken, TobitLoginCall.STATES.SUCCESS))
    }

    fun setFBPermissions(permissions: ArrayList<String>?) {
        m_Permissions = permissions
        urlFragment?.webView?.chaynsWebView?.setFBPermissions(m_Permissions)
    }

    /**
     * Back presses are handled in this order: an open web dialog gets an OnBackPressedEvent, a
     * reconfirm dialog finishes, StartLoginActivity resets the login, and otherwise a double press
     * within 2000 ms moves the task to the back.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
                EventBus.getInstance().post(OnBackPressedEvent())
            } else if (isReConfrirmDialog) {
                finish()
            } else {
                val startLoginActivity = StartLoginActivity.instance
                if (startLoginActivity != null) {
                    startLoginActivity.resetLogin()
                } else if (doubleBackToExitPressedOnce) {
                    // This is the second press inside the window. The task goes to the background
                    // instead of finishing the activity.
                    moveTaskToBack(true)
                } else {
                    doubleBackToExitPressedOnce = true
                    // A second back press shortly after the first one moves the app to the background
                    lifecycleScope.launch {
                        delay(2000)
                        doubleBackToExitPressedOnce = false
                    }
                }
            }
        }
    }

    /**
     * Does nothing until a dialog is visible. Otherwise it routes through the dispatcher so that
     * onBackPressedCallback picks the outcome, then restarts StartLoginActivity's button animation
     * outside reconfirm mode.
     */
    fun onBackPressedCall() {
        if (loginDialogShown || resetDialogShown) {
            onBackPressedDispatcher.onBackPressed()

            if (!isReConfrirmDialog) {
                StartLoginActivity.instance?.startButtonsAnimation()
            }
        }
    }

    fun showLoginActivity() {
        try {
            Log.i(TAG, "showLoginActivity, evaluateJavascript", logstashData)
            urlFragment?.view?.visibility = View.VISIBLE
            // Clears the touch block set in onCreate.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            // Awaits chayns.ready before calling window.setLoginVisible, so the call waits until
            // the page's chayns object reports it is ready.
            val js =
                "(async () => {await chayns.ready; window.setLoginVisible(true);})()"

            urlFragment?.webView?.evaluateJavascript(js, null)

            SlitteApp.setStatusBarColor(this, 0)

            urlFragment?.view?.setBackgroundColor(0)
            urlFragment?.webView?.setBackgroundColor(0)
            // From here on onBackPressedCall acts, and StartLoginActivity's small wait cursor is
            // hidden.
            loginDialogShown = true
            StartLoginActivity.instance?.hideSmallWaitCursor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onDestroy() {
        Log.i(TAG, "onDestroy TobitLoginActivity", logstashData)
        try {
            // A reconfirm dialog closed without a result reports CANCEL with an empty token.
            if (isReConfrirmDialog) {
                EventBus.getInstance()
                    .post(OnConfirmLoginEvent("", TobitLoginCall.STATES.CANCEL))
            }
            EventBus.getInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Only the instance registered in the companion clears it and the LoginManager fields. A
        // duplicate that finished early in onCreate must not reset state owned by the live
        // activity.
        val ownsLogin = Companion.instance === this
        if (ownsLogin) Companion.instance = null

        urlFragment?.webView?.destroy()

        if (ownsLogin) {
            LoginManager.instance.loginActivityStarted = false
            LoginManager.instance.amazonRequestContext = null
        }
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google sign-in request code is handled; other results go only to super.
        if (requestCode == GOOGLE_RESULTCODE) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleGoogleSignInResult(task)
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            // A null account or a missing ID token returns silently, without calling LoginManager.
            val account = completedTask.getResult(ApiException::class.java) ?: return
            val idToken = account.idToken ?: return
            val authLoginResponse = AuthLoginResponse(AuthProvider.Google, idToken)
            authLoginResponse.loginState = LoginStates.Successful.value
            LoginManager.instance.login(authLoginResponse)
        } catch (e: ApiException) {
            val authLoginResponse = AuthLoginResponse(AuthProvider.Google, null)
            authLoginResponse.error = e.message
            if (e.statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) authLoginResponse.loginState =
                LoginStates.Canceled.value
            else authLoginResponse.loginState = LoginStates.Error.value
            LoginManager.instance.login(authLoginResponse)
            LoginManager.instance.logout(false, "API Exception for Google SignIn")
            StartLoginActivity.instance?.hideSmallWaitCursor()
            Log.v(TAG,
                  "handleSignInResult:check Google Client ID",
                  LogData().add("ex", e))
        }
    }

    @Subscribe
    fun onInstagramLoginDone(_event: OnInstaLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.Instagram, null)
        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.service.example/redirect/v3/index.html"
        if (_event.canceled) authLoginResponse.loginState = LoginStates.Canceled.value
        else authLoginResponse.loginState = LoginStates.Successful.value
        LoginManager.instance.login(authLoginResponse)
    }

    @Subscribe
    fun onPayPalLoginDone(_event: OnPaypalLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.PayPal, null)
        authLoginResponse.authorizationCode = _event.accessCode
        authLoginResponse.redirectURI = "https://login.service.example/redirect/v3/index.html"
        if (_event.canceled) authLoginResponse.loginState = LoginStates.Canceled.value
        else authLoginResponse.loginState = LoginStates.Successful.value
        LoginManager.instance.login(authLoginResponse)
    }

    @Subscribe
    fun onAppleLoginDone(_event: OnAppleLoggedInEvent) {
        val authLoginResponse = AuthLoginResponse(AuthProvider.Apple, null)
        authLoginResponse.authorizationCode = _event.accessCode
        // This provider uses a different redirect URI from the other event handlers.
        authLoginResponse.redirectURI = "https://auth.service.example/v2/redirect/apple"
        if (_event.canceled) authLoginResponse.loginState = LoginStates.Canceled.value
        else authLoginResponse.loginState = LoginStates.Successful.value
        LoginManager.instance.login(authLoginResponse)
    }

    @Subscribe
    fun onTwitterLoginDone(_event: OnTwitterLoggedInEvent) {
        // Unlike the other event handlers, this one passes oauthToken as the token and
        // oauthVerifier as the authorization code.
        val authLoginResponse = AuthLoginResponse(AuthProvider.Twitter, _event.oauthToken)
        authLoginResponse.authorizationCode = _event.oauthVerifier
        authLoginResponse.redirectURI = "https://login.service.example/redirect/v3/index.html"
        if (_event.canceled) authLoginResponse.loginState = LoginStates.Canceled.value
        else authLoginResponse.loginState = LoginStates.Successful.value
        LoginManager.instance.login(authLoginResponse)
    }

    /**
     * Replaces the callback set in the first onResume, so later loads no longer call
     * showLoginActivity unless the new callback does.
     */
    fun setWebviewLoadedCallback(callback: ((Boolean) -> Unit)?) {
        urlFragment?.webView?.setWebviewLoadedCallback(callback)
    }

    /**
     * Without a fragment or web view this reports false.
     */
    fun isWebviewLoading(): Boolean = urlFragment?.webView?.isWebViewLoading ?: false

    /**
     * Only true once loading has stopped and either an error was recorded or the page is
     * "about:blank". While a load is running it always returns false.
     */
    fun isWebviewUnableToLoad(): Boolean {
        if (!isWebviewLoading()) {
            if (urlFragment?.webView?.didWebViewLoadErrorOccur() == true || urlFragment?.webView?.url == "about:blank") {
                return true
            }
        }
        return false
    }

    /**
     * Exceptions from checkReload are printed and swallowed, and then the log line is skipped.
     */
    fun reloadWebview() {
        try {
            urlFragment?.webView?.checkReload()
            Log.i(TAG, "reloadWebview", logstashData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Java callers see the getter as instanceOrNull() next to getInstance(). The private
         * setter means only this class assigns it, in onCreate and onDestroy.
         */
        @get:JvmName("instanceOrNull")
        var instance: TobitLoginActivity? = null
            private set

        @JvmStatic
        fun getInstance(): TobitLoginActivity? = instance

        val TAG: String = TobitLoginActivity::class.java.name

        const val INTENT_EXTRA_PERMISSIONS: String = "INTENT_EXTRA_PERMISSIONS"

        const val INTENT_EXTRA_SHOW_DIALOG: String = "INTENT_EXTRA_SHOW_DIALOG"

        const val INTENT_EXTRA_RECONFIRM_DIALOG: String = "INTENT_EXTRA_RECONFIRM_DIALOG"

        const val INTENT_EXTRA_LOGIN_TYPE_FACEBOOK: String = "INTENT_EXTRA_LOGIN_TYPE_FACEBOOK"

        const val INTENT_EXTRA_LOGIN_TYPE_TOBIT: String = "INTENT_EXTRA_LOGIN_TYPE_TOBIT"

        /**
         * Request code that onActivityResult compares against to detect a Google sign-in result.
         */
        @JvmField
        var GOOGLE_RESULTCODE: Int = 9002
    }
}
