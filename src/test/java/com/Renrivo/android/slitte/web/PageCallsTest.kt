package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.net.Uri
import android.os.BatteryManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.standin.PrivateSpaceServerStandIn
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
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A page's calls in the app's web screen (WebActivity), sent through the JS interface its web view registers. */
@RunWith(RobolectricTestRunner::class)
class PageCallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    @Before
    fun startWebScreen() {
        // the system's part: bound services hand their binders (Firebase's session service, bound
        // as Firebase starts, and the location service the screen binds)
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
        val intent = Intent(RuntimeEnvironment.getApplication(), WebActivity::class.java)
            .putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        webView = find(activity.window.decorView)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
    }

    private fun find(view: View): ChaynsWebView? = when (view) {
        is ChaynsWebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Sends the call and returns the script the app answered with. */
    private fun call(json: String): String {
        page.jsonCall(json)
        ShadowLooper.idleMainLooper()
        return shadowOf(webView).lastEvaluatedJavascript ?: ""
    }

    private fun waitForAnswer(callback: String): String {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript ?: ""
            if (script.contains("\"$callback\"")) return script
            check(System.currentTimeMillis() < end) { "no answer to $callback, last: $script" }
            Thread.sleep(50)
        }
    }

    @Test
    fun urlsAndShortcuts() {
        call("""{"action":31,"value":{"url":"https://site.example/news","title":"News","callback":"window.cb.closed"}}""")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(WebActivity::class.java.name, started.intent.component!!.className)
        assertEquals("https://site.example/news", started.intent.getStringExtra("INTENT_EXTRA_URL_EXTERN"))

        call("""{"action":59,"value":{"name":"Events","siteId":"12345-67890","tappId":110012}}""")
        ShadowLooper.idleMainLooper()
        val pinned = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts
        assertEquals(listOf("Events"), pinned.map { it.shortLabel.toString() })
    }

    @Test
    fun deviceAndBatteryState() {
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4096L shl 20; availMem = 1024L shl 20 }
        shadowOf(activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setMemoryInfo(memory)
        val state = call("""{"action":139,"value":{"callback":"window.cb.state"}}""")
        assertTrue(state, state.contains("\"window.cb.state\"") && state.contains("\"memTotal\":4096.0") && state.contains("\"memFree\":1024.0"))

        RuntimeEnvironment.getApplication().sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
        )
        val battery = call("""{"action":138,"value":{"callback":"window.cb.battery"}}""")
        assertTrue(battery, battery.contains("\"window.cb.battery\"") && battery.contains("\"level\":42") && battery.contains("\"scale\":100"))

        val network = call("""{"action":76,"value":{"callback":"window.cb.net"}}""")
        assertTrue(network, network.contains("\"window.cb.net\"") && network.contains("\"isConnected\":true"))
    }

    @Test
    fun refusedPermissionAnswersTheCall() {
        // an image upload needs the photo permission; the user refuses it
        call("""{"action":110,"value":{"serverUrl":"https://private-space.example/files","mimeType":2,"callback":"window.cb.photo"}}""")
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.READ_MEDIA_IMAGES), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val answer = waitForAnswer("window.cb.photo")
        assertTrue(answer, !answer.contains("\"response\""))
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertTrue("no chooser without the permission: $started", Intent.ACTION_CHOOSER !in started)
    }

    @Test
    fun appCacheKeepsValuesAndAnswersNullForMissingKey() {
        call("""{"action":73,"value":{"key":"cart","object":{"items":2}}}""")
        val stored = call("""{"action":74,"value":{"key":"cart","callback":"window.cb.cart"}}""")
        assertTrue(stored, stored.contains("\"window.cb.cart\"") && stored.contains("\"items\":2"))

        val missing = call("""{"action":74,"value":{"key":"nothing","callback":"window.cb.none"}}""")
        assertTrue(missing, missing.contains("\"window.cb.none\"") && !missing.contains("\"object\""))
    }

    @Test
    fun eventsAndSharingGoToTheirApps() {
        call("""{"action":29,"value":{"name":"Concert","location":"Hall","description":"Doors 7pm","startTime":1767200400,"endTime":1767207600}}""")
        val event = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT, event.action)
        assertEquals(CalendarContract.Events.CONTENT_URI, event.data)
        assertEquals("Concert", event.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(1767200400000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        call("""{"action":80,"value":{"title":"Look","text":"https://site.example/news"}}""")
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://site.example/news", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun uploadReachesTheServer() {
        val server = PrivateSpaceServerStandIn().start()
        try {
            val file = File(activity.filesDir, "note.txt").apply { writeText("hello upload") }
            call("""{"action":110,"value":{"serverUrl":"https://private-space.example/files","callback":"window.cb.upload"}}""")
            val chooser = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

            val answer = waitForAnswer("window.cb.upload")
            val stored = server.files.values.single()
            assertTrue(answer, answer.contains(stored.id))
            assertArrayEquals("hello upload".toByteArray(), stored.content)
        } finally {
            server.stop()
        }
    }
}
