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
 * on to is started in turn. Prints each shown activity with its texts and writes target/start-N.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val action = System.getProperty("start.action") ?: Intent.ACTION_MAIN
        val app = RuntimeEnvironment.getApplication()
        AppProviders.install()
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
            ShadowLooper.idleMainLooper()
            println("SHOWN: ${activity.javaClass.name}${if (activity.isFinishing) " (finishing)" else ""}")
            val root = activity.window.decorView
            texts(root).forEach { println("  text: $it") }
            snapshot(root, File(System.getProperty("start.out", "target"), "start-$step.png"))
            intent = shadowOf(activity).nextStartedActivity
            if (intent != null) println("  -> starts ${intent.component?.className} ${intent.action ?: ""} ${intent.extras?.keySet() ?: ""}")
        }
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
