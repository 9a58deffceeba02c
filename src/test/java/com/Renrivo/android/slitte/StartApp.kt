package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.standin.AuthServerStandIn
import com.Renrivo.android.stubs.siteserver.SiteServerStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView
import java.io.File

/**
 * The app's start under Robolectric (not part of the test run; the README's start command runs it):
 * the Application and the manifest's startup initializers run, the launcher activity is started with
 * MAIN/LAUNCHER (or with -Dstart.action / -Dstart.data, e.g. a VIEW link), and each activity it goes
 * on to is started in turn. -Dstart.site=stubs/siteserver/site.json starts with consent given, a
 * person logged in and the site and auth server stand-ins running. Prints each shown activity with
 * its texts and writes target/start-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val action = System.getProperty("start.action") ?: Intent.ACTION_MAIN
        val app = RuntimeEnvironment.getApplication()
        // -Dstart.site=FILE: the site server stand-in serves FILE (e.g. stubs/siteserver/site.json)
        // and the auth stand-in runs; the person gave the data privacy consent and logged in on
        // an earlier start
        val server = System.getProperty("start.site")?.let { SiteServerStandIn.start(File(it)) }
        val auth = server?.let { AuthServerStandIn(listOf(AuthServerStandIn.Account("131-12345", "Erika", "Muster", 1001))).start() }
        if (server != null) Preferences.setPreference(app, "PREF_DATA_PRIVACY_GRANTED", true)
        AppProviders.install()
        auth?.let { LoginManager.getInstance().openTobitSession(it.issueToken("131-12345")) }
        // the device's part: a system WebView is installed
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.android.webview"; versionName = "120.0" })
        var intent: Intent? = Intent(action).apply {
            if (action == Intent.ACTION_MAIN) addCategory(Intent.CATEGORY_LAUNCHER)
            System.getProperty("start.data")?.let { data = Uri.parse(it) }
            setPackage(app.packageName)
            // the activity whose intent filter takes this intent, as the launcher would find it
            val target = app.packageManager.queryIntentActivities(this, 0).first().activityInfo
            setClassName(target.packageName, target.name)
        }
        var step = 0
        while (intent != null && step < 6) {
            step++
            val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS)
            // with the stand-in, its answers arrive on the app's network threads
            repeat(if (server != null) 100 else 0) { Thread.sleep(50); ShadowLooper.idleMainLooper() }
            ShadowLooper.idleMainLooper()
            println("SHOWN: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
            val root = activity.window.decorView
            texts(root).forEach { println("  text: $it") }
            snapshot(root, File(System.getProperty("start.out", "target"), "start-$step.png"))
            intent = shadowOf(activity).nextStartedActivity
            if (intent != null) println("  -> starts ${intent.component?.className} ${intent.action ?: ""} ${intent.extras?.keySet() ?: ""}")
        }
        server?.close()
        auth?.stop()
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun snapshot(root: View, file: File) {
        val w = root.width.takeIf { it > 0 } ?: 1080
        val h = root.height.takeIf { it > 0 } ?: 1920
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: $file")
    }
}
