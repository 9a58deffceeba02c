package com.Renrivo.android.slitte.web

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A page's calls through the app's ChaynsWebView: the JS side is played through the registered interface. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChaynsCallBridgeTest {

    private lateinit var activity: Activity
    private lateinit var webView: ChaynsWebView
    private lateinit var page: ChaynsCallInterface

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        webView = ChaynsWebView(activity)
        activity.setContentView(webView)
        page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface
        page.jsonCall("""{"action":75,"value":{"callback":"window.onChaynsError"}}""")
    }

    private fun lastScript(): String {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript ?: ""
    }

    @Test
    fun callWithoutRequiredCallbackReachesErrorListener() {
        page.jsonCall("""{"action":16,"value":{"dialog":{"title":"Hi","message":"Sure?","buttons":[{"text":"OK","buttonType":1}]}}}""")
        val script = lastScript()
        assertTrue(script, script.contains("\"window.onChaynsError\""))
        assertTrue(script, script.contains("\"errorCode\":4"))
        assertTrue(script, script.contains("\"action\":16"))
    }

    @Test
    fun unknownActionIsInvalidData() {
        page.jsonCall("""{"action":999,"value":{"callback":"window.cb"}}""")
        val script = lastScript()
        assertTrue(script, script.contains("\"window.onChaynsError\""))
        assertTrue(script, script.contains("Action may not null"))
        assertTrue(script, script.contains("\"errorCode\":4"))
    }

    @Test
    fun showToastKeyReachesShowToast() {
        page.jsonCall("""{"action":276,"value":{"title":"Saved","description":"All done","type":1}}""")
        shadowOf(Looper.getMainLooper()).idle()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue("toast with the description is shown", findText(content, "All done"))
    }

    private fun findText(view: View, text: String): Boolean = when (view) {
        is TextView -> view.text.toString().contains(text)
        is ViewGroup -> (0 until view.childCount).any { findText(view.getChildAt(it), text) }
        else -> false
    }
}
