package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.FullScreenVideoActivity
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.ar.GalleryActivity
import com.Renrivo.android.slitte.components.scrollgalleryview.VideoFragment
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.NormalNavigationManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Locale

/** A page's media calls: sound, speech both ways, the radio stream, pictures and video. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MediaCallsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var screen: ActivityController<WebActivity>
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface
    private var stream: ServiceController<AudioStreamService>? = null

    @Before
    fun setUp() {
        AppProviders.install()
        // the device's speech recognizer
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    private fun startWebScreen() {
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://site.example/start")
        screen = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
        activity = screen.get()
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
        return script()
    }

    private fun script() = shadowOf(webView).lastEvaluatedJavascript ?: ""

    /** The system's part: the stream service gets the intents the app started it with. */
    private fun runStreamService() {
        generateSequence { shadowOf(app).nextStartedService }.filter { it.component?.className == AudioStreamService::class.java.name }.forEach {
            val service = stream ?: Robolectric.buildService(AudioStreamService::class.java, it).create().also { stream = it }
            service.get().onStartCommand(it, 0, 1)
            if (shadowOf(service.get()).isStoppedBySelf) {
                service.destroy()
                stream = null
            }
        }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun soundIsPlayedAndAnsweredWhenItEnds() {
        startWebScreen()
        val url = "https://sounds.example/ding.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(800, 0))
        assertFalse(call("""{"action":98,"value":{"url":"$url","callback":"window.cb.sound"}}""").contains("window.cb.sound"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(script(), script().contains("\"window.cb.sound\""))
    }

    @Test
    fun unplayableSoundIsStillAnswered() {
        startWebScreen()
        val url = "https://sounds.example/missing.mp3"
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("not found"))
        assertTrue(call("""{"action":98,"value":{"url":"$url","callback":"window.cb.sound"}}""").contains("\"window.cb.sound\""))
    }

    @Test
    fun textIsSpokenOnceTheEngineIsUp() {
        startWebScreen()
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN)
        call("""{"action":83,"value":{"text":"Guten Tag","languageCode":"de"}}""")
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertNull(engine.lastSpokenText)
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Guten Tag", engine.lastSpokenText)
        assertEquals(Locale.GERMAN, engine.currentLanguage)
        // the engine is up: the next text is spoken at once
        call("""{"action":83,"value":{"text":"Bis bald","languageCode":"de"}}""")
        assertEquals("Bis bald", engine.lastSpokenText)
    }

    @Test
    fun radioStreamPlaysThePagesUrlAndAnswersItsInfo() {
        startWebScreen()
        val first = "https://radio.example/live.mp3"
        val second = "https://radio.example/night.mp3"
        for (url in listOf(first, second)) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3_600_000, 0))
        call("""{"action":22,"value":{"url":"$first","visible":true,"background":false}}""")
        call("""{"action":24,"value":{"play":true}}""")
        runStreamService()
        assertTrue(SlitteApp.isPlayStream)
        call("""{"action":214,"value":{"callback":"window.cb.radio"}}""")
        runStreamService()
        assertTrue(script(), script().contains("\"window.cb.radio\"") && script().contains("\"streamUrl\":\"$first\"") && script().contains("\"status\":5"))

        // new settings switch the playing stream
        call("""{"action":213,"value":{"streamUrl":"$second","volume":0.5}}""")
        runStreamService()
        call("""{"action":214,"value":{"callback":"window.cb.radio"}}""")
        runStreamService()
        assertTrue(script(), script().contains("\"streamUrl\":\"$second\""))

        call("""{"action":24,"value":{"play":false}}""")
        runStreamService()
        assertFalse(SlitteApp.isPlayStream)
        assertNull(stream)

        // not to be played in the background: leaving the app stops it
        call("""{"action":24,"value":{"play":true}}""")
        runStreamService()
        assertTrue(SlitteApp.isPlayStream)
        screen.pause().stop()
        runStreamService()
        assertFalse(SlitteApp.isPlayStream)
    }

    @Test
    fun picturesAreShownInTheSlider() {
        startWebScreen()
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
        call("""{"action":4,"value":{"startIndex":1,"items":[{"url":"$png","title":"First"},{"dataUrl":"$png","title":"Second"}]}}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ImageSliderActivity::class.java.name, started.component!!.className)
        // the base64 picture is handed on as its cached file
        val first = started.getParcelableArrayListExtra(ImageSliderActivity.EXTRA_IMAGES, SliderImage::class.java)!![0]
        assertTrue(first.url, first.url.startsWith("file:"))
        assertEquals(Base64.decode(png.substringAfter(","), Base64.DEFAULT).toList(), File(android.net.Uri.parse(first.url).path!!).readBytes().toList())
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java, started).setup().get()
        assertEquals("2 / 2", slider.findViewById<TextView>(R.id.tvImageSliderCounter).text.toString())
    }

    @Test
    fun videoIsShownInTheVideoScreen() {
        startWebScreen()
        call("""{"action":15,"value":{"url":"https://video.example/clip.mp4"}}""")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(FullScreenVideoActivity::class.java.name, started.component!!.className)
        val video = Robolectric.buildActivity(FullScreenVideoActivity::class.java, started).setup().get()
        val player = video.findViewById<PlayerView>(R.id.vvFullscreenVideo).player!!
        assertEquals("https://video.example/clip.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun speechFromAMainScreenTappIsAnswered() {
        // a fresh app start: the singletons that outlive an activity start anew
        for ((owner, field) in listOf(
            PageManager::class.java to "singleton", PageManager::class.java to "managedChannel",
            NormalNavigationManager::class.java to "INSTANCE", LoginManager::class.java to "INSTANCE",
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        PageManager.savedPagesFlow = null
        TabManager.getINSTANCE().clearInstance()
        val claims = """{"PersonID":"131-12345","exp":${System.currentTimeMillis() / 1000 + 3600}}"""
        val payload = Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(LoginManager.getInstance().openTobitSession("eyJhbGciOiJub25lIn0.$payload.c2ln"))
        SiteServerStandIn.start(File("stubs/siteserver/site.json")).use {
            val main = Robolectric.buildActivity(SlitteActivity::class.java).setup().get()
            activity = main
            val end = System.currentTimeMillis() + 20_000
            while ((main.navigationManager.currentFragment as? NewURLFragment)?.takeIf { it.isVisible }?.getWebView() == null) {
                check(System.currentTimeMillis() < end) { "no start page" }
                ShadowLooper.idleMainLooper()
                Thread.sleep(50)
            }
            webView = (main.navigationManager.currentFragment as NewURLFragment).getWebView()!!
            page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
            call("""{"action":82,"value":{"callback":"window.cb.speech"}}""")
            val request = shadowOf(main).nextStartedActivityForResult
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.action)
            assertEquals(Locale.getDefault().toLanguageTag(), request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hallo welt")))
            ShadowLooper.idleMainLooper()
            assertTrue(script(), script().contains("\"window.cb.speech\"") && script().contains("hallo welt"))
            // a cancelled recognition answers an empty list
            call("""{"action":82,"value":{"callback":"window.cb.again"}}""")
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            ShadowLooper.idleMainLooper()
            assertTrue(script(), script().contains("\"window.cb.again\"") && script().contains("[]"))
        }
    }

    @Test
    fun cancelledSpeechIsAnsweredInTheWebScreen() {
        startWebScreen()
        call("""{"action":82,"value":{"callback":"window.cb.speech"}}""")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()
        assertTrue(script(), script().contains("\"window.cb.speech\"") && script().contains("[]"))
    }

    @Test
    fun arGalleryShowsAVideoGivenAsFileUri() {
        val app = RuntimeEnvironment.getApplication()
        val open = { media: ArrayList<String>? ->
            Robolectric.buildActivity(GalleryActivity::class.java, Intent(app, GalleryActivity::class.java).putStringArrayListExtra(GalleryActivity.INTENT_MEDIA_KEY, media)).setup().get()
        }
        // with nothing to show the screen closes, so its menu can't reach a gallery that was never set up
        assertTrue(open(null).isFinishing)
        val video = Uri.fromFile(File(app.filesDir, "clip.mp4")).toString()
        val gallery = open(arrayListOf(video))
        ShadowLooper.idleMainLooper()
        val page = gallery.supportFragmentManager.fragments.filterIsInstance<VideoFragment>().single()
        assertEquals(video, shadowOf(page.videoView).videoURIString)
    }
}
