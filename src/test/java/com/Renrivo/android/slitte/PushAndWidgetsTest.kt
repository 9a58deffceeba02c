package com.Renrivo.android.slitte

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.util.Base64
import android.widget.ListView
import android.widget.TextView
import androidx.core.app.NotificationCompat
import android.app.RemoteInput
import com.Renrivo.android.chayns.api.models.response.DeviceSettingsResponse
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.ThreeStateCheckBoxPreference
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.UserManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.service.ChaynsFirebaseMessagingService
import com.Renrivo.android.slitte.service.GreenPassService
import com.Renrivo.android.slitte.service.PushProcessorService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.widgets.appwidget.Widget1x1QRScanner
import com.Renrivo.android.slitte.widgets.appwidget.Widget4x2Certificate
import com.Renrivo.android.standin.GreenPassServerStandIn
import com.Renrivo.android.standin.MailServerStandIn
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * Pushes (shown, tapped, their actions, the token, the settings screen), the app badge, and the
 * green pass and scanner widgets, with the site, mail and green pass stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PushAndWidgetsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val siteData = File("stubs/siteserver/site.json")

    @Before
    fun freshApp() {
        for ((owner, field) in listOf(
            PageManager::class.java to "singleton", PageManager::class.java to "managedChannel",
            NormalNavigationManager::class.java to "INSTANCE", LoginManager::class.java to "INSTANCE",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PageManager.savedPagesFlow = null
        TabManager.getINSTANCE().clearInstance()
        AppProviders.install()
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
        // a returning user: the consent was given; the system has a WebView
        Preferences.setPreference(app, "PREF_DATA_PRIVACY_GRANTED", true)
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview" })
    }

    /** Waits for [condition]; with [step] the app's delayed steps see the clock go on by that much each time. */
    private fun waitFor(what: String, step: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(step, java.util.concurrent.TimeUnit.MILLISECONDS)
            Thread.sleep(50)
        }
    }

    /** Runs the services the app started, as the system does. */
    private val startedServices = ArrayList<android.app.Service>()

    private fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = listOf(SlitteDataService::class.java, PushProcessorService::class.java, GreenPassService::class.java)
                .firstOrNull { it.name == intent.component?.className } ?: continue
            startedServices.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1).get())
        }
    }

    /** The splash as a tapped notification or widget starts it, and the main screen it goes on to. */
    private fun tap(pendingIntent: PendingIntent): SlitteActivity {
        val splash = Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, shadowOf(pendingIntent).savedIntent).setup().get()
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SlitteActivity::class.java.name, next.component?.className)
        return Robolectric.buildActivity(SlitteActivity::class.java, next).setup().get()
    }

    private fun startMainScreen(): SlitteActivity {
        val activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        waitFor("the server's tabs") { activity.getCustomBottomNavigationView()?.bottomTabs?.size == 7 }
        return activity
    }

    private fun receive(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(ChaynsFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
    }

    private fun notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun pushNotification(text: String): Notification? = notifications().firstOrNull {
        it.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString() == text
    }

    /** The site's push types and categories, as a site app's start stores them (location 378 asks for none). */
    private fun storeDeviceSettings() {
        val settings = JsonParser.parseString(siteData.readText()).asJsonObject["deviceSettings"]
        val response = Gson().fromJson("""{"success":true,"data":$settings}""", DeviceSettingsResponse::class.java)
        SettingsManager.getINSTANCE(app).saveDeviceSettingsResponse(response)
    }

    @Test
    fun aTappedPushOpensTheMainScreenOnItsTapp() {
        SiteServerStandIn.start(siteData).use {
            // the app ran before and stored its navigation items; then its process ended
            val before = Robolectric.buildActivity(SlitteActivity::class.java).setup()
            waitFor("the server's tabs") { before.get().getCustomBottomNavigationView()?.bottomTabs?.size == 7 }
            before.pause().stop().destroy()
            NormalNavigationManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            TabManager.getINSTANCE().clearInstance()
            receive("payload" to """{"aps":{"alert":"Neue Termine"},"title":"Termine","t":"ShowTapp;Termine","tp1":{"tappId":"110012"}}""")
            val notification = pushNotification("Neue Termine") ?: error("no notification")
            assertEquals("Termine", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())

            // a cold start: the main screen stays on the push's tapp once the start has settled
            val activity = tap(notification.contentIntent)
            val shown = { (activity.navigationManager.currentFragment as? NewURLFragment)?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID }
            waitFor("the events") { TabManager.INSTANCE.currentTappId == 110012 && shown() == 110012 }
            waitFor("the server's tabs", 50) { activity.getCustomBottomNavigationView()?.bottomTabs?.size == 7 }
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
            Thread.sleep(500)
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(110012, shown())
        }
    }

    @Test
    fun theTappsPageReadsThePushesThatOpenedIt() {
        SiteServerStandIn.start(siteData).use {
            receive("payload" to """{"aps":{"alert":"Neue Bilder sind da"},"title":"Bilder","t":"ShowTapp;Bilder","tp1":{"tappId":"110013"}}""")
            val activity = tap(pushNotification("Neue Bilder sind da")!!.contentIntent)
            val gallery = { (activity.navigationManager.currentFragment as? NewURLFragment)?.takeIf { it.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 110013 } }
            waitFor("the gallery's page", 50) { gallery()?.getWebView() != null }
            val webView = gallery()!!.getWebView()!!
            val page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
            fun answer(callback: String, call: String): String {
                page.jsonCall(call)
                waitFor(callback) { shadowOf(webView).lastEvaluatedJavascript?.contains("\"$callback\"") == true }
                return shadowOf(webView).lastEvaluatedJavascript!!
            }
            assertTrue(answer("window.cb.last", """{"action":119,"value":{"callback":"window.cb.last"}}""").contains("Neue Bilder sind da"))
            // 224 gives no token information
            assertTrue(answer("window.cb.info", """{"action":224,"value":{"callback":"window.cb.info"}}""").contains("\"window.cb.info\", {})"))
            // the push was read: 288 finds none left, and with ongoing it gets the next tapped push
            assertTrue(answer("window.cb.pushes", """{"action":288,"value":{"callback":"window.cb.pushes","ongoing":true}}""").contains("\"items\":[]"))
            receive("payload" to """{"aps":{"alert":"Noch mehr Bilder"},"title":"Bilder","t":"ShowTapp;Bilder","tp1":{"tappId":"110013"}}""")
            Robolectric.buildActivity(SlitteSplashScreenActivity::class.java, shadowOf(pushNotification("Noch mehr Bilder")!!.contentIntent).savedIntent).create()
            waitFor("the next push") { shadowOf(webView).lastEvaluatedJavascript?.contains("Noch mehr Bilder") == true }
        }
    }

    @Test
    fun aPushWithoutTitleIsShownWithItsText() {
        receive("payload" to """{"aps":{"alert":"Ohne Titel"},"t":"ShowTapp;News"}""")
        val notification = pushNotification("Ohne Titel") ?: error("no notification")
        assertEquals("", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)?.toString() ?: "")
    }

    @Test
    fun markingAMailReadReachesTheMailServer() {
        SiteServerStandIn.start(siteData).use {
            val mail = MailServerStandIn().start()
            try {
                startMainScreen()
                waitFor("the mail server of the site") { SlitteApp.getDefaultDavidServerUrls("77890-12345") == "https://mail.example/" }
                receive("from" to "/topics/131-12345_mail", "id" to "AAMk-0001", "siteId" to "77890-12345", "personId" to "131-12345")
                waitFor("the mail's notification") { notifications().any { n -> n.actions?.size == 3 } }
                val markRead = notifications().first { it.actions?.size == 3 }.actions
                    .first { shadowOf(it.actionIntent).savedIntent.action == "INTENT_ACTION_EMAIL_MARK_AS_READ" }
                markRead.actionIntent.send()
                runStartedServices()
                waitFor("the mail read") { mail.mails["AAMk-0001"]!!["isRead"].asBoolean }
            } finally {
                mail.stop()
            }
        }
    }

    @Test
    fun aDirectReplyIsPosted() {
        SiteServerStandIn.start(siteData).use { site ->
            storeDeviceSettings()
            receive("payload" to """{"aps":{"alert":"Kommst du morgen?","category":"reply"},"title":"Anna","t":"ShowTapp;Chat",
                "tp1":{"tappId":"110015","actions":[{"buttonId":1,"actionType":2,"url":"https://api.example/v0.5/378/push/reply"}]}}""")
            val reply = pushNotification("Kommst du morgen?")!!.actions.single()
            assertEquals("Antworten", reply.title.toString())

            // the person types the answer into the reply field
            val answer = Intent()
            RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence(reply.remoteInputs.single().resultKey, "Ja, bis morgen") })
            reply.actionIntent.send(app, 0, answer)
            runStartedServices()
            waitFor("the reply") { site.received.posts.any { it.first.endsWith("/push/reply") } }
            val posted = site.received.posts.first { it.first.endsWith("/push/reply") }.second
            assertEquals("Ja, bis morgen", JsonParser.parseString(posted).asJsonObject["value"].asString)
        }
    }

    @Test
    fun theDeviceTokenIsPostedToTheSiteServer() {
        SiteServerStandIn.start(siteData).use { site ->
            startMainScreen()
            waitFor("the registration") {
                runStartedServices()
                site.received.deviceTokens.isNotEmpty()
            }
            // no Play services under Robolectric: the token is sent without a value
            assertNull(site.received.deviceTokens.first()["token"])
        }
    }

    @Test
    fun thePushSettingsScreenListsTheTypesAndSendsAChange() {
        SiteServerStandIn.start(siteData).use { site ->
            storeDeviceSettings()
            val screen = Robolectric.buildActivity(NewPushPreferenceActivity::class.java).setup()
            val list = screen.get().findViewById<ListView>(R.id.lvPushPreferences)
            val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ThreeStateCheckBoxPreference).title }
            assertEquals(listOf("Neuigkeiten", "Nachrichten"), names.drop(1))

            // the master switch turns every type off; leaving the screen sends the settings
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            screen.pause().stop()
            waitFor("the settings") {
                runStartedServices()
                site.received.pushSettings?.size() == 2
            }
            assertTrue(site.received.pushSettings!!.all { !it.asJsonObject["display"].asBoolean })
        }
    }

    @Test
    fun aPageSetsTheAppBadge() {
        SiteServerStandIn.start(siteData).use {
            val activity = startMainScreen()
            waitFor("the start page") { (activity.navigationManager.currentFragment as? NewURLFragment)?.getWebView() != null }
            val webView = (activity.navigationManager.currentFragment as NewURLFragment).getWebView()!!
            (shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface).jsonCall("""{"action":105,"value":{"number":7}}""")
            waitFor("the badge") { shadowOf(app).broadcastIntents.any { it.action == "android.intent.action.BADGE_COUNT_UPDATE" && it.getIntExtra("badge_count", -1) == 7 } }
            assertEquals(7, UserManager.getINSTANCE().badgeCount)
        }
    }

    @Test
    fun theGreenPassServiceFillsThe4x2Widget() {
        SiteServerStandIn.start(siteData).use {
            val pass = GreenPassServerStandIn().start()
            try {
                val widgets = shadowOf(AppWidgetManager.getInstance(app))
                val id = widgets.createWidget(Widget4x2Certificate::class.java, R.layout.widget_4x2_cert)
                startMainScreen()
                waitFor("the person's name") {
                    runStartedServices()
                    widgets.getViewFor(id).findViewById<TextView>(R.id.tvName).text.toString() == "Erika Mustermann"
                }
                assertTrue(pass.requests.any { it.startsWith("qrcodes.example/") })
                // its work done, the service stops itself
                assertTrue(startedServices.filterIsInstance<GreenPassService>().all { shadowOf(it).isStoppedBySelf })
            } finally {
                pass.stop()
            }
        }
    }

    @Test
    fun theScannerWidgetOpensTheSlidingScanner() {
        SiteServerStandIn.start(siteData).use {
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            widgets.createWidget(Widget1x1QRScanner::class.java, R.layout.widget_1x1_scanner)
            Widget1x1QRScanner().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
            // the widget's click: the pending intent it set (request code 1, the splash)
            val click = PendingIntent.getActivity(app, 1, Intent(app, SlitteSplashScreenActivity::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            val activity = tap(click!!)
            // the scanner opens a second after the main screen
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
            waitFor("the open scanner") { activity.getSlidingUpPanelLayout()?.currentSlidingState == SlidingUpPanelLayout.SlidingState.EXPANDED }
        }
    }
}
