package com.Renrivo.android.slitte.web

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Base64
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.PdfActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.standin.PrivateSpaceServerStandIn
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import java.net.URI

/** A page's calls in the main screen (with the site server stand-in): tapp selection, permission requests, PDFs. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainScreenCallsTest {

    private lateinit var activity: SlitteActivity

    @Before
    fun freshApp() {
        // each test is a fresh app start: the singletons that outlive an activity start anew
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

    private fun shownPage(): NewURLFragment? =
        (activity.navigationManager.currentFragment as? NewURLFragment)?.takeIf { it.isVisible }

    /** Starts the main screen and returns the JS side of the start page. */
    private fun startPage(): Pair<ChaynsWebView, ChaynsCallInterface> {
        activity = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
        waitFor("the start page") { shownPage()?.getWebView() != null }
        // the start page can come before the server's tabs
        waitFor("the server's tabs") { activity.getBottomTabById(110012) != null }
        val webView = shownPage()!!.getWebView()!!
        return webView to shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    @Test
    fun selectingATappSwitchesTheTab() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (_, page) = startPage()
            // the third bottom tab
            page.jsonCall("""{"action":2,"value":{"position":2}}""")
            waitFor("the events page") {
                TabManager.INSTANCE.currentTappId == 110012 && shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 110012
            }
        }
    }

    @Test
    fun bottomTabCallsChangeTheIconAndSelectTheTapp() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (_, page) = startPage()
            page.jsonCall("""{"action":181,"value":{"tappId":110012,"icon":"fa-star"}}""")
            page.jsonCall("""{"action":193,"value":{"tappId":110012}}""")
            waitFor("the events page") { shownPage()?.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")?.tappID == 110012 }
            val item = activity.customBottomNavigationView!!.getMenuItemByTabId(110012)!!
            assertEquals("fa-star", item.javaClass.getDeclaredField("iconText").apply { isAccessible = true }.get(item))
        }
    }

    @Test
    fun refusedPermissionAnswersFalse() {
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val (webView, page) = startPage()
            page.jsonCall("""{"action":182,"value":{"permission":1,"callback":"window.cb.camera"}}""")
            ShadowLooper.idleMainLooper()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            ShadowLooper.idleMainLooper()
            val answer = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(answer, answer.contains("\"window.cb.camera\"") && answer.contains("\"enabled\":false"))
        }
    }

    @Test
    fun pdfIsDownloadedAndOpened() {
        val pdf = "%PDF-1.4\n1 0 obj <<>> endobj\ntrailer <<>>\n%%EOF\n".toByteArray()
        val space = PrivateSpaceServerStandIn().start()
        try {
            val file = PrivateSpaceServerStandIn.StoredFile("report", JsonObject(), "sig").apply { content = pdf }
            space.files[file.id] = file
            SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
                val (_, page) = startPage()
                page.jsonCall("""{"action":273,"value":{"url":"https://private-space.example/download/report?signature=sig","fileName":"report.pdf"}}""")
                var opened: Intent? = null
                waitFor("the PDF screen") { opened = shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == PdfActivity::class.java.name } ?: opened; opened != null }
                assertEquals("report.pdf", opened!!.getStringExtra(PdfActivity.INTENT_FILE_NAME))
                assertArrayEquals(pdf, File(URI(opened!!.getStringExtra(PdfActivity.INTENT_FILE_URL)!!)).readBytes())
            }
        } finally {
            space.stop()
        }
    }
}
