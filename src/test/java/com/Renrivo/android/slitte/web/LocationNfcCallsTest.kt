package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.service.DetectBeaconService
import com.Renrivo.android.slitte.service.DetectBeaconServiceHandler
import com.Renrivo.android.slitte.service.NFCRecognitionCheckService
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A page's location, NFC and beacon calls, in the web screen and (RFID) in the main screen. */
@RunWith(RobolectricTestRunner::class)
class LocationNfcCallsTest {

    private lateinit var controller: ActivityController<WebActivity>
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun installApp() {
        for ((owner, field) in listOf(
            PageManager::class.java to "singleton", PageManager::class.java to "managedChannel",
            NormalNavigationManager::class.java to "INSTANCE", LoginManager::class.java to "INSTANCE",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PageManager.savedPagesFlow = null
        TabManager.getINSTANCE().clearInstance()
        AppProviders.install()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    }

    private fun startWebScreen() {
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        webView = find(controller.get().window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun answer(callback: String): String {
        var script = ""
        waitFor("the answer to $callback") { script = shadowOf(webView).lastEvaluatedJavascript ?: ""; script.contains("\"$callback\"") }
        return script
    }

    /** The system's intent for a tag held to the phone. */
    private fun tagIntent(): Intent {
        val id = byteArrayOf(0x04, 0xA1.toByte(), 0xB2.toByte(), 0xC3.toByte())
        // one technology: NdefFormatable (TagTechnology.NDEF_FORMATABLE)
        val tag = Tag.createMockTag(id, intArrayOf(7), arrayOf(Bundle()), 0L)
        return Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id).putExtra(NfcAdapter.EXTRA_TAG, tag)
    }

    @Test
    fun locationFixAnswersItsLatitude() {
        startWebScreen()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        page.jsonCall("""{"action":14,"value":{"permanent":false,"callback":"window.cb.geo"}}""")
        ShadowLooper.idleMainLooper()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 50.5; longitude = 7.25 })
        assertTrue(answer("window.cb.geo").contains("\"latitude\":50.5"))
    }

    @Test
    fun refusedLocationAnswersWithErrorCode() {
        startWebScreen()
        page.jsonCall("""{"action":14,"value":{"permanent":false,"callback":"window.cb.geo"}}""")
        ShadowLooper.idleMainLooper()
        val request = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(answer("window.cb.geo").contains("\"code\":1"))
    }

    @Test
    fun trackingStatus() {
        startWebScreen()
        page.jsonCall("""{"action":287,"value":{"callback":"window.cb.tracking"}}""")
        assertTrue(answer("window.cb.tracking").contains("\"running\":false"))
    }

    @Test
    fun rfidAndCardRecognitionInTheWebScreen() {
        startWebScreen()
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        page.jsonCall("""{"action":118,"value":{"callback":"window.cb.nfc"}}""")
        assertTrue(answer("window.cb.nfc").contains("true"))
        page.jsonCall("""{"action":38,"value":{"callback":"window.cb.rfid"}}""")
        ShadowLooper.idleMainLooper()
        controller.newIntent(tagIntent())
        assertTrue(answer("window.cb.rfid").contains("04A1B2C3"))

        page.jsonCall("""{"action":93,"value":{"enabled":true,"interval":100,"callback":"window.cb.card"}}""")
        ShadowLooper.idleMainLooper()
        controller.newIntent(tagIntent())
        var started: Intent? = null
        waitFor("the recognition service") {
            started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == NFCRecognitionCheckService::class.java.name }
            started != null
        }
        Robolectric.buildService(NFCRecognitionCheckService::class.java, started).create().startCommand(0, 1)
        assertTrue(answer("window.cb.card").contains("\"04A1B2C3\""))
    }

    @Test
    fun rfidInTheMainScreen() {
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val main = Robolectric.buildActivity(SlitteActivity::class.java).setup()
            waitFor("the start page") { (main.get().navigationManager.currentFragment as? NewURLFragment)?.getWebView() != null }
            webView = (main.get().navigationManager.currentFragment as NewURLFragment).getWebView()!!
            (shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface).jsonCall("""{"action":38,"value":{"callback":"window.cb.rfid"}}""")
            ShadowLooper.idleMainLooper()
            main.newIntent(tagIntent())
            assertTrue(answer("window.cb.rfid").contains("04A1B2C3"))
        }
    }

    @Test
    fun beaconListsAndMonitoringStatus() {
        startWebScreen()
        (app.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager).adapter.enable()
        page.jsonCall("""{"action":39,"value":{"callback":"window.cb.beacons"}}""")
        assertTrue(answer("window.cb.beacons").contains("[]"))
        page.jsonCall("""{"action":36,"value":{"subNumber":1,"callback":"window.cb.history"}}""")
        assertTrue(answer("window.cb.history").contains("[]"))
        page.jsonCall("""{"action":46,"value":{"callback":"window.cb.monitoring"}}""")
        assertTrue(answer("window.cb.monitoring").contains("No beacons configured"))
    }

    @Test
    fun beaconSearchServiceRestartedByTheSystemKeepsSearching() {
        startWebScreen()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        page.jsonCall("""{"action":261,"value":{"beaconIds":["B-0261"],"timeout":600,"notificationTitle":"Looking for your table","notificationText":"Stay close to the counter"}}""")
        waitFor("the saved beacon search") { DetectBeaconServiceHandler.getInstance()!!.loadSavedBeaconSearch() != null }
        // the process was killed: the system restarts the sticky service and gives it no intent
        val service: Service = Robolectric.buildService(DetectBeaconService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals("Looking for your table", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }
}
