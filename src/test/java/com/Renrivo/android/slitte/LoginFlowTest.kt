package com.Renrivo.android.slitte

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.manager.Apple.AppleActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.LocationTrackingService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.standin.AuthServerStandIn
import com.google.gson.Gson
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * The way in: consent screen, login screen, login dialog, and the page's login calls answered with
 * tokens of the auth stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {

    companion object {
        private lateinit var standIn: AuthServerStandIn

        @BeforeClass
        @JvmStatic
        fun startAuthServer() {
            // surefire's argLine points the hosts file and the trust store at stubs/siteserver.
            standIn = AuthServerStandIn(
                listOf(
                    AuthServerStandIn.Account("PER-001", "Alex", "Sample", 1001, guarded = listOf("PER-002")),
                    AuthServerStandIn.Account("PER-002", "Kim", "Sample", 1002)
                )
            ).start()
        }

        @AfterClass
        @JvmStatic
        fun stopAuthServer() = standIn.stop()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val login: LoginManager get() = LoginManager.getInstance()
    private val opened = ArrayList<ActivityController<out Activity>>()

    /** Starts [cls] as the system would; [closeScreens] ends it after the test. */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).also { opened += it }.setup().get()

    @Before
    fun setUp() {
        AppProviders.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
        // The system's part: the screens bind the location service and get its binder.
        val location = Robolectric.buildService(LocationTrackingService::class.java).create().get()
        val locationIntent = Intent(app, LocationTrackingService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(locationIntent, locationIntent.component, location.onBind(locationIntent))
        login.clearTobitSession()
        // The site asks for a login before the app is used, with this dialog page.
        val response = "{\"data\":{\"forceLogin\":true,\"loginDialogUrl\":\"https://login.service.example/dialog?site=1\"}}"
        SettingsManager.getINSTANCE(app).saveDeviceSettingsResponse(Gson().fromJson(response, DeviceSettingsResponse::class.java))
    }

    /** The screens keep their instance until destroyed, as on a device when they close. */
    @After
    fun closeScreens() = opened.asReversed().forEach { it.pause().stop().destroy() }

    @Test
    fun consentScreenShowsItsTextsAndAcceptOpensTheLoginScreen() {
        val consent = open(DataPrivacyActivity::class.java)

        assertEquals(TextStrings.DataPrivacyScreen.title, consent.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(consent.findViewById<TextView>(R.id.tvMainText).text.contains(TextStrings.DataPrivacyScreen.privacyPolicyWord))
        val accept = consent.findViewById<Button>(R.id.btnNext)
        assertEquals(TextStrings.DataPrivacyScreen.acceptBtn, accept.text.toString())

        accept.performClick()

        assertTrue(Preferences.getPreference(app, "PREF_DATA_PRIVACY_GRANTED", false))
        val next = shadowOf(consent).nextStartedActivity
        assertEquals(StartLoginActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("OPEN_LOGIN_DIALOG", false))
    }

    @Test
    fun loginScreenOpensTheLoginDialogAndGoesOnOnceLoggedIn() {
        val startLogin = open(StartLoginActivity::class.java, Intent(app, StartLoginActivity::class.java).putExtra("OPEN_LOGIN_DIALOG", true))
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        val dialog = shadowOf(startLogin).nextStartedActivity
        assertEquals(TobitLoginActivity::class.java.name, dialog.component?.className)
        assertTrue(dialog.getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", false))

        // Logged in, the site's navigation arrives (OnStartSlitteActivityEvent) and the login
        // screen goes on to the main screen.
        login.openTobitSession(standIn.issueToken("PER-001"))
        EventBus.getInstance().post(OnStartSlitteActivityEvent())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val main = shadowOf(startLogin).nextStartedActivity
        assertEquals(SlitteActivity::class.java.name, main.component?.className)
        assertTrue(main.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false))
    }

    @Test
    fun loginCallWithTokenLogsInAsItsPerson() {
        val dialog = open(TobitLoginActivity::class.java)
        shadowOf(dialog.application).clearStartedServices()

        call(dialog, 52, "{\"tobitAccessToken\":\"${standIn.issueToken("PER-001")}\"}")

        assertTrue(login.isLoggedIn)
        assertEquals("PER-001", login.personID)
        assertFalse(login.isWebTokenExpired)
        // Next the site's navigation is asked for, and the dialog closes.
        assertTrue(Globals.eDataTypes.Tabs.ordinal in startedDataRequests(dialog))
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun expiredTokenLoadsNothingAndEndsWhenTheServerRefusesToRenewIt() {
        val dialog = open(TobitLoginActivity::class.java)
        shadowOf(dialog.application).clearStartedServices()
        val expired = standIn.issueToken("PER-001", validSeconds = -60)

        call(dialog, 52, "{\"tobitAccessToken\":\"$expired\"}")

        assertTrue(login.isWebTokenExpired)
        assertEquals(emptyList<Int>(), startedDataRequests(dialog))
        assertTrue(waitFor { !login.isLoggedIn })
        assertTrue(waitFor { expired in standIn.invalidatedTokens })
    }

    @Test
    fun renewAndLogoutAnswerThroughTheAccessTokenListener() {
        val dialog = open(TobitLoginActivity::class.java)
        val webView = chaynsWebView(dialog)
        // Issued a little earlier, so the renewed token differs from it.
        val token = standIn.issueToken("PER-001", issuedAt = Instant.now().minusSeconds(10))
        login.openTobitSession(token)
        call(dialog, 66, "{\"enabled\":true,\"callback\":\"window.onToken\"}")

        call(dialog, 55, "{}")
        assertTrue(waitFor { login.getWebToken() != token })
        val renewed = login.getWebToken()!!
        assertTrue(waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains(renewed) == true })

        call(dialog, 56, "{}")
        assertTrue(waitFor { !login.isLoggedIn })
        assertTrue(token in standIn.invalidatedTokens || renewed in standIn.invalidatedTokens)
        assertTrue(waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains(renewed) == false })
        // The site asks for a login: the chayns app goes back to its login screen.
        assertTrue(waitFor { shadowOf(app).nextStartedActivity?.component?.className == StartLoginActivity::class.java.name })
    }

    @Test
    fun aForceLoginSiteOfItsOwnShowsTheForceLoginWallWithoutALogin() {
        val siteId = SlitteApp::class.java.getDeclaredField("cachedSiteId").apply { isAccessible = true }
        siteId.set(null, "1234567890")
        try {
            login.postLogout()

            val wall = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull()
            assertEquals(ForceLoginActivity::class.java.name, wall?.component?.className)
            val screen = open(ForceLoginActivity::class.java, wall!!)
            assertEquals(TextStrings.ForceLogin.description, screen.findViewById<TextView>(R.id.tvForceLogingDesc).text.toString())
        } finally {
            siteId.set(null, null)
        }
    }

    @Test
    fun guardedAccountsAnswerThroughTheirCallback() {
        val dialog = open(TobitLoginActivity::class.java)
        login.openTobitSession(standIn.issueToken("PER-001"))

        call(dialog, 285, "{\"callback\":\"window.onAccounts\"}")

        val js = shadowOf(chaynsWebView(dialog)).lastEvaluatedJavascript
        assertTrue(js, js.contains("window.onAccounts") && js.contains("\"currentPersonId\":\"PER-001\""))
    }

    @Test
    fun signInWithAppleOpensTheAppleScreen() {
        val dialog = open(TobitLoginActivity::class.java)

        call(dialog, 160, "{\"provider\":${AuthProvidersLoginCall.AuthProvider.Apple.ordinal},\"callback\":\"window.onAuth\"}")

        assertEquals(AppleActivity::class.java.name, shadowOf(dialog).nextStartedActivity?.component?.className)
    }

    /** Plays the page: the call goes to the interface the web view registered. */
    private fun call(activity: Activity, action: Int, value: String) {
        val bridge = shadowOf(chaynsWebView(activity)).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
        bridge.jsonCall("{\"action\":$action,\"value\":$value}")
        ShadowLooper.idleMainLooper()
    }

    private fun chaynsWebView(activity: Activity): ChaynsWebView =
        find(activity.window.decorView) { it is ChaynsWebView } as ChaynsWebView

    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    /** The data types of the data service requests started. */
    private fun startedDataRequests(activity: Activity): List<Int> =
        generateSequence { shadowOf(activity.application).nextStartedService }
            .filter { it.component?.className == SlitteDataService::class.java.name }
            .map { it.getIntExtra("SLITTE_DATA_TYPE", -1) }.toList()

    /** Idles the main looper until [condition] holds; the server answers on OkHttp's threads. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }
}
