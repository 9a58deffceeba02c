package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.standin.AuthServerStandIn
import com.google.gson.Gson
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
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

    private val app: Context get() = RuntimeEnvironment.getApplication()

    private fun screen(name: String): Class<out Activity> {
        val cls = try {
            Class.forName("com.Renrivo.android.slitte.$name")
        } catch (e: ClassNotFoundException) {
            null
        }
        return requireNotNull(cls) { "$name is not part of the build" }.asSubclass(Activity::class.java)
    }

    /** LoginManager's member [name] (a getter or a function), called with [args]. */
    private fun login(name: String, vararg args: Any?): Any? {
        val cls = try {
            Class.forName("com.Renrivo.android.slitte.manager.LoginManager")
        } catch (e: ClassNotFoundException) {
            null
        }
        val manager = requireNotNull(cls) { "LoginManager is not part of the build" }.getMethod("getInstance").invoke(null)
        return cls.methods.first { it.name == name && it.parameterCount == args.size }.invoke(manager, *args)
    }

    @Before
    fun setUp() {
        login("clearTobitSession")
        // The site asks for a login before the app is used, with this dialog page.
        val settings = Class.forName("com.Renrivo.android.slitte.manager.SettingsManager")
            .getMethod("getINSTANCE", Context::class.java).invoke(null, app)
        val response = "{\"data\":{\"forceLogin\":true,\"loginDialogUrl\":\"https://login.service.example/dialog?site=1\"}}"
        settings.javaClass.getMethod("saveDeviceSettingsResponse", DeviceSettingsResponse::class.java)
            .invoke(settings, Gson().fromJson(response, DeviceSettingsResponse::class.java))
    }

    @Test
    fun consentScreenShowsItsTextsAndAcceptOpensTheLoginScreen() {
        val consent = Robolectric.buildActivity(screen("DataPrivacyActivity")).setup().get()

        assertEquals(TextStrings.DataPrivacyScreen.title, consent.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(consent.findViewById<TextView>(R.id.tvMainText).text.contains(TextStrings.DataPrivacyScreen.privacyPolicyWord))
        val accept = consent.findViewById<Button>(R.id.btnNext)
        assertEquals(TextStrings.DataPrivacyScreen.acceptBtn, accept.text.toString())

        accept.performClick()

        assertTrue(Preferences.getPreference(app, "PREF_DATA_PRIVACY_GRANTED", false))
        val next = shadowOf(consent).nextStartedActivity
        assertEquals("com.Renrivo.android.slitte.StartLoginActivity", next.component?.className)
        assertTrue(next.getBooleanExtra("OPEN_LOGIN_DIALOG", false))
    }

    @Test
    fun loginScreenOpensTheLoginDialogAndGoesOnOnceLoggedIn() {
        val startLogin = screen("StartLoginActivity")
        val intent = Intent(app, startLogin).putExtra("OPEN_LOGIN_DIALOG", true)
        val controller = Robolectric.buildActivity(startLogin, intent).setup()
        try {
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
            val dialog = shadowOf(controller.get()).nextStartedActivity
            assertEquals("com.Renrivo.android.slitte.TobitLoginActivity", dialog.component?.className)
            assertTrue(dialog.getBooleanExtra("INTENT_EXTRA_SHOW_DIALOG", false))

            // Logged in, the site's navigation arrives (OnStartSlitteActivityEvent) and the login
            // screen goes on to the main screen.
            login("openTobitSession", standIn.issueToken("PER-001"))
            EventBus.getInstance().post(OnStartSlitteActivityEvent())
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            val main = shadowOf(controller.get()).nextStartedActivity
            assertEquals("com.Renrivo.android.slitte.SlitteActivity", main.component?.className)
            assertTrue(main.getBooleanExtra("INTENT_ACTION_RELOAD_TAPP", false))
        } finally {
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun loginCallWithTokenLogsInAsItsPerson() {
        val dialog = Robolectric.buildActivity(screen("TobitLoginActivity")).setup().get()
        shadowOf(dialog.application).clearStartedServices()

        call(dialog, 52, "{\"tobitAccessToken\":\"${standIn.issueToken("PER-001")}\"}")

        assertEquals(true, login("isLoggedIn"))
        assertEquals("PER-001", login("getPersonID"))
        assertEquals(false, login("isWebTokenExpired"))
        // Next the site's navigation is asked for, and the dialog closes.
        assertEquals(Globals.eDataTypes.Tabs.ordinal, startedDataRequest(dialog))
        assertTrue(dialog.isFinishing)
    }

    @Test
    fun expiredTokenLoadsNothingAndEndsWhenTheServerRefusesToRenewIt() {
        val dialog = Robolectric.buildActivity(screen("TobitLoginActivity")).setup().get()
        shadowOf(dialog.application).clearStartedServices()
        val expired = standIn.issueToken("PER-001", validSeconds = -60)

        call(dialog, 52, "{\"tobitAccessToken\":\"$expired\"}")

        assertEquals(true, login("isWebTokenExpired"))
        assertEquals(null, startedDataRequest(dialog))
        assertTrue(waitFor { login("isLoggedIn") == false })
        assertTrue(waitFor { expired in standIn.invalidatedTokens })
    }

    @Test
    fun renewAndLogoutAnswerThroughTheAccessTokenListener() {
        val dialog = Robolectric.buildActivity(screen("TobitLoginActivity")).setup().get()
        val webView = chaynsWebView(dialog)
        val token = standIn.issueToken("PER-001")
        login("openTobitSession", token)
        call(dialog, 66, "{\"enabled\":true,\"callback\":\"window.onToken\"}")

        call(dialog, 55, "{}")
        assertTrue(waitFor { login("getWebToken") != token })
        val renewed = login("getWebToken") as String
        assertTrue(waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains(renewed) == true })

        call(dialog, 56, "{}")
        assertTrue(waitFor { login("isLoggedIn") == false })
        assertTrue(token in standIn.invalidatedTokens || renewed in standIn.invalidatedTokens)
        assertTrue(waitFor { shadowOf(webView).lastEvaluatedJavascript?.contains(renewed) == false })
    }

    @Test
    fun guardedAccountsAnswerThroughTheirCallback() {
        val dialog = Robolectric.buildActivity(screen("TobitLoginActivity")).setup().get()
        login("openTobitSession", standIn.issueToken("PER-001"))

        call(dialog, 285, "{\"callback\":\"window.onAccounts\"}")

        val js = shadowOf(chaynsWebView(dialog)).lastEvaluatedJavascript
        assertTrue(js, js.contains("window.onAccounts") && js.contains("\"currentPersonId\":\"PER-001\""))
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

    /** The data type of the last data service request started, if any. */
    private fun startedDataRequest(activity: Activity): Int? =
        generateSequence { shadowOf(activity.application).nextStartedService }
            .lastOrNull { it.component?.className == "com.Renrivo.android.slitte.service.SlitteDataService" }
            ?.getIntExtra("SLITTE_DATA_TYPE", -1)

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
