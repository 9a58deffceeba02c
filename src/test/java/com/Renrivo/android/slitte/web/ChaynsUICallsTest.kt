package com.Renrivo.android.slitte.web

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A page's UI calls in WebActivity, sent through the registered interface as a page sends them. */
@RunWith(RobolectricTestRunner::class)
class ChaynsUICallsTest {

    private lateinit var activity: WebActivity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    companion object {
        /** Crashlytics hands uncaught exceptions on to the default handler, or ends the process without one. */
        @JvmStatic
        @BeforeClass
        fun defaultHandler() {
            if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in $t"); e.printStackTrace() }
        }
    }

    @Before
    fun setUp() {
        AppProviders.install()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, WebActivity::class.java).putExtra("INTENT_EXTRA_URL_EXTERN", "https://example.com/page")
        activity = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        idle()
        webView = find(activity.window.decorView, ChaynsWebView::class.java)!!
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
        call("""{"action":75,"value":{"callback":"window.onError"}}""")
    }

    private fun call(json: String) {
        page.jsonCall(json)
        idle()
    }

    private fun idle(time: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time))

    private fun script(): String = shadowOf(webView).lastEvaluatedJavascript ?: ""

    private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

    private fun shownText(text: String, root: View = activity.window.decorView) =
        find(root, TextView::class.java) { it.isShown && it.text.toString() == text } != null

    @Test
    fun dialogAnswersPressedButtonAndCloseDialogDismissesIt() {
        val dialog = """"dialog":{"title":"Hi","message":"Sure?","buttons":[{"text":"OK","buttonType":1},{"text":"No","buttonType":0}]}"""
        call("""{"action":16,"value":{"callback":"window.cb",$dialog}}""")
        find(ShadowDialog.getLatestDialog().window!!.decorView, Button::class.java) { it.text == "No" }!!.performClick()
        idle()
        assertTrue(script(), script().contains("\"window.cb\"") && script().contains("\"buttonType\":0"))

        call("""{"action":16,"value":{"callback":"window.cb",$dialog}}""")
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        call("""{"action":113}""")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun datePickerAnswersPickedDate() {
        call("""{"action":30,"value":{"callback":"window.cb","type":1}}""")
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(2024, 0, 15)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val seconds = Regex("\"selectedDate\":(\\d+)").find(script())!!.groupValues[1].toLong()
        val picked = java.util.Calendar.getInstance().apply { timeInMillis = seconds * 1000 }
        assertEquals(listOf(2024, 0, 15), listOf(picked.get(1), picked.get(2), picked.get(5)))
    }

    @Test
    fun toastAndSnackbarShowTheirText() {
        call("""{"action":276,"value":{"title":"Saved","description":"All done","type":9}}""")
        idle(300)
        assertTrue("toast", shownText("Saved All done"))
        call("""{"action":109,"value":{"callback":"window.sb","message":{"text":"Copied"},"duration":3000}}""")
        assertTrue("snackbar", shownText("Copied"))
    }

    @Test
    fun waitCursorShowsAndHides() {
        val cursor = activity.findViewById<View>(R.id.rlWaitCursor)
        call("""{"action":1,"value":{"show":true,"timeout":0,"text":"Loading"}}""")
        idle(1000)
        assertEquals(View.VISIBLE, cursor.visibility)
        assertTrue(shownText("Loading"))
        call("""{"action":1,"value":{"show":false}}""")
        idle(2000)
        assertFalse(cursor.isShown)
    }

    @Test
    fun screenControlsChangeAsAsked() {
        call("""{"action":0,"value":{"enabled":false}}""")
        call("""{"action":172,"value":{"callback":"window.ptr"}}""")
        assertTrue(script(), script().contains("\"window.ptr\"") && script().contains("false"))
        call("""{"action":94,"value":{"keepScreenOn":true}}""")
        idle(2500)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        call("""{"action":96,"value":{"orientation":2}}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        call("""{"action":215,"value":{"brightness":40}}""")
        assertEquals(0.4f, activity.window.attributes.screenBrightness, 0.001f)
        call("""{"action":72,"value":{"enabled":true,"text":"Add","callback":"window.fab"}}""")
        idle(1000)
        find(activity.window.decorView, com.Renrivo.android.slitte.widgets.CounterFab::class.java)!!.performClick()
        idle()
        assertTrue(script(), script().contains("\"window.fab\""))
        call("""{"action":117,"value":{"callback":"window.touch","enabled":true,"delay":100}}""")
        idle(200)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        content.getChildAt(content.childCount - 1).also { assertTrue(it.isShown) }.performClick()
        idle()
        assertTrue(script(), script().contains("\"window.touch\"") && script().contains("true"))
    }

    @Test
    fun hotCardStatusFollowsActions() {
        call("""{"action":290,"value":{"action":1}}""")
        call("""{"action":289,"value":{"callback":"window.hc","action":2}}""")
        assertTrue(script(), script().contains("\"window.hc\"") && script().contains("\"status\":0"))
        call("""{"action":290,"value":{"action":0}}""")
        call("""{"action":289,"value":{"callback":"window.hc","action":2}}""")
        assertTrue(script(), script().contains("\"status\":1"))
    }

    @Test
    fun wrongFieldTypeReachesErrorListenerAndFailedRatingIsAnswered() {
        call("""{"action":96,"value":{"orientation":"left"}}""")
        assertTrue(script(), script().contains("\"window.onError\"") && script().contains("\"errorCode\":0"))
        // outside the main screen a forced rating has no store page to open
        call("""{"action":274,"value":{"callback":"window.rate","force":true}}""")
        assertTrue(script(), script().contains("\"window.rate\"") && script().contains("\"success\":false"))
    }
}
