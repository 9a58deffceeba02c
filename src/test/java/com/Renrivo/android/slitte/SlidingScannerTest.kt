package com.Renrivo.android.slitte

import android.Manifest
import android.content.Intent
import android.util.Base64
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.scanner.views.SlidingUpPanelLayout
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import org.junit.Assert.assertArrayEquals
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
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The sliding QR scanner of the main screen (with the site server stand-in). No camera delivers
 * frames and ML Kit's decoder does not load here, so a scan starts at the scanner's code listener.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class SlidingScannerTest {

    private lateinit var activity: SlitteActivity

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
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    private fun startPage(intent: Intent? = null): Pair<ChaynsWebView, ChaynsCallInterface> {
        activity = Robolectric.buildActivity(SlitteActivity::class.java, intent).setup().get()
        waitFor("the start page") { (activity.navigationManager.currentFragment as? NewURLFragment)?.getWebView() != null }
        val webView = (activity.navigationManager.currentFragment as NewURLFragment).getWebView()!!
        return webView to shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    /** What the scanner's camera would report for a code in front of it. */
    @Suppress("UNCHECKED_CAST")
    private fun scan(code: String) =
        (activity.cameraPreview.javaClass.getDeclaredField("codeListener").apply { isAccessible = true }.get(activity.cameraPreview) as (String) -> Unit)(code)

    @Test
    fun pageScanGetsTheCodeFromTheSlidingScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (webView, page) = startPage()
            page.jsonCall("""{"action":34,"value":{"callback":"window.cb.scan"}}""")
            waitFor("the open scanner") { activity.slidingUpPanelLayout.currentSlidingState == SlidingUpPanelLayout.SlidingState.EXPANDED }
            scan("https://example.org/menu")
            waitFor("the scan's answer") { shadowOf(webView).lastEvaluatedJavascript?.contains("\"window.cb.scan\"") == true }
            val answer = shadowOf(webView).lastEvaluatedJavascript!!
            assertTrue(answer, answer.contains("\"qrCode\":\"https://example.org/menu\"") && answer.contains("\"status\":0"))
        }
    }

    @Test
    fun detectedCodesGoToThePage() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (webView, page) = startPage()
            page.jsonCall("""{"action":244,"value":{"callback":"window.cb.detected"}}""")
            scan("https://example.org/menu")
            waitFor("the detected code") { shadowOf(webView).lastEvaluatedJavascript?.contains("\"window.cb.detected\"") == true }
            assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("\"qrCode\":\"https://example.org/menu\""))
        }
    }

    @Test
    fun scannedChaynsCodeIsLookedUpAndOpensItsSite() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            startPage()
            scan("https://chayns.cc/K7Q2M")
            waitFor("the code's site") { activity.chaynsSiteViewCreated }
        }
    }

    @Test
    fun screencastAsksForTheScreenCapture() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (webView, page) = startPage()
            // a stop while nothing records
            page.jsonCall("""{"action":259,"value":{"recording":false,"uploadUrl":"","callback":"window.cb.stop"}}""")
            waitFor("the stop's answer") { shadowOf(webView).lastEvaluatedJavascript?.contains("\"window.cb.stop\"") == true }
            assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("\"status\":0"))

            page.jsonCall("""{"action":259,"value":{"recording":true,"uploadUrl":"https://site.example/videos","callback":"window.cb.cast"}}""")
            waitFor("the screen capture request") { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val request = shadowOf(activity).nextStartedActivityForResult
            // the user refuses the capture
            shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
            waitFor("the start's answer") { shadowOf(webView).lastEvaluatedJavascript?.contains("\"window.cb.cast\"") == true }
            assertTrue(shadowOf(webView).lastEvaluatedJavascript!!.contains("\"status\":3"))
        }
    }

    @Test
    fun scannerWidgetOpensTheScannerAfterThePermission() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            startPage(Intent(RuntimeEnvironment.getApplication(), SlitteActivity::class.java).putExtra("SCANNER_WIDGET_REQUEST_CODE", 1))
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
            waitFor("the camera permission request") { shadowOf(activity).lastRequestedPermission != null }
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            assertTrue(activity.slidingUpPanelLayout.currentSlidingState == SlidingUpPanelLayout.SlidingState.EXPANDED)
        }
    }
}
