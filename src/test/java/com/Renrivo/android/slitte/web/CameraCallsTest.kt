package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.standin.AuthServerStandIn
import com.Renrivo.android.standin.GreenPassServerStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import kotlin.reflect.KFunction

/**
 * A page's camera calls in the app's web screen: hidden scan, external scanner, camera recorder,
 * document scan, screenshot and AR model. No camera delivers frames and ML Kit's decoder does not
 * load here, so a scan is driven from the analyzer's result on.
 */
@RunWith(RobolectricTestRunner::class)
class CameraCallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    @Before
    fun startWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        AppProviders.install()
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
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

    /** The object whose function serves the call, as the web view's calls hold it. */
    private fun handlerOf(action: Int): Any {
        val calls = webView.chaynsWebView
        val lazy = calls.javaClass.getDeclaredField("generalCalls\$delegate").apply { isAccessible = true }.get(calls) as Lazy<*>
        val function = (lazy.value as Map<*, *>)[action] as KFunction<*>
        return (function as kotlin.jvm.internal.CallableReference).boundReceiver
    }

    @Test
    fun hiddenScanSendsEachCodeFound() {
        call("""{"action":123,"value":{"enabled":true,"cameraType":1,"callback":"window.cb.hidden"}}""")
        val factory = handlerOf(123)
        val analyzer = factory.javaClass.getDeclaredField("hiddenScanAnalyzer").apply { isAccessible = true }.get(factory)!!
        @Suppress("UNCHECKED_CAST")
        val listener = analyzer.javaClass.getDeclaredField("qrCodeListener").apply { isAccessible = true }.get(analyzer) as (String) -> Unit
        listener("https://example.org/ticket/42")
        val answer = waitForAnswer("window.cb.hidden")
        assertTrue(answer, answer.contains("\"qrCode\":\"https://example.org/ticket/42\""))
    }

    @Test
    fun externalScannerCheckAnswersNotConnected() {
        val answer = call("""{"action":245,"value":{"callback":"window.cb.reader"}}""")
        assertTrue(answer, answer.contains("\"window.cb.reader\"") && answer.contains("\"connected\":false"))
    }

    @Test
    fun cameraRecorderSnapGivesTheRecording() {
        // a snap before the recorder runs: the page gets no file
        val early = call("""{"action":132,"value":{"callback":"window.cb.early"}}""")
        assertTrue(early, early.contains("\"window.cb.early\"") && early.contains("\"snapFile\":\"\""))

        call("""{"action":131,"value":{"enabled":true,"cameraType":"BACK","videoQuality":"HIGH","videoDuration":30,"folderName":"clips","snapFileName":"door"}}""")
        val snap = call("""{"action":132,"value":{"callback":"window.cb.snap"}}""")
        val path = Regex("\"snapFile\":\"([^\"]+)\"").find(snap)?.groupValues?.get(1)
        assertTrue(snap, path != null && File(path).parentFile!!.name == "clips" && File(path).name.startsWith("door_") && path.endsWith(".mp4"))
    }

    /** The document scanner that the page's 281 opened takes its photo: the camera app writes the file it was given. */
    private fun scanDocument(): File {
        val scanner = Robolectric.buildActivity(DocumentScannerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val capture = shadowOf(scanner).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        val photo = File(File(scanner.cacheDir, "documentscanner"), "document.jpg")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, null)
        return photo
    }

    @Test
    fun documentScanGivesThePhoto() {
        call("""{"action":281,"value":{"callback":"window.cb.document"}}""")
        val photo = scanDocument()

        val answer = waitForAnswer("window.cb.document")
        val base64 = Regex("\"retVal\":\"([^\"]+)\"").find(answer)!!.groupValues[1].replace("\\u003d", "=")
        assertTrue(answer, Base64.decode(base64, Base64.DEFAULT).contentEquals(photo.readBytes()))
    }

    @Test
    fun documentScanExportedToTheImageServiceGivesItsUrl() {
        val auth = AuthServerStandIn(listOf(AuthServerStandIn.Account("PER-001", "Alex", "Sample", 1001))).start()
        val images = GreenPassServerStandIn().start()
        try {
            assertTrue(LoginManager.getInstance().openTobitSession(auth.issueToken("PER-001")))
            call("""{"action":281,"value":{"callback":"window.cb.document","directExport":{"type":2}}}""")
            val photo = scanDocument()

            val answer = waitForAnswer("window.cb.document")
            val key = Regex("\"retVal\":\"https://images.example/i/([0-9a-f]+)\"").find(answer)?.groupValues?.get(1)
            assertTrue(answer, key != null && images.uploads[key]!!.second.contentEquals(photo.readBytes()))
        } finally {
            LoginManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
            images.stop()
            auth.stop()
        }
    }

    @Test
    fun screenshotAnswersWithAnImage() {
        val answer = call("""{"action":258,"value":{"callback":"window.cb.shot"}}""")
        val base64 = Regex("\"imageBase64\":\"([^\"]+)\"").find(answer)?.groupValues?.get(1)
        assertTrue(answer, answer.contains("\"status\":1") && base64 != null)
        val png = Base64.decode(base64!!.replace("\\n", ""), Base64.DEFAULT)
        assertTrue(android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size) != null)
    }

    @Test
    fun imageTrackingWithoutOpenGlEs3KeepsTheScreenOpen() {
        call("""{"action":282,"value":{"models":[{"modelUrl":"https://site.example/models/chair.glb"}],"positionType":2,"imageTracking":{"rotation":0,"scale":1}}}""")
        // the device has no OpenGL ES 3.0: a dialog tells so on the page's screen, which stays
        assertFalse(activity.isFinishing)
    }

    @Test
    fun arModelAnswersItsErrorCallback() {
        val answer = call("""{"action":272,"value":{"modelUrl":"https://site.example/models/chair.txt","callback":"window.cb.ar","onError":"window.cb.arError"}}""")
        assertTrue(answer, answer.contains("\"window.cb.arError\"") && answer.contains("-4"))
    }
}
