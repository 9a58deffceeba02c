package com.Renrivo.android.slitte.web

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.slitte.AppProviders
import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * WebActivity started as the app starts it for an external URL: its fragment's web view loads the
 * URL and carries the bridge, and a page's SHOW_DIALOG is answered with the pressed button.
 */
@RunWith(RobolectricTestRunner::class)
class WebActivityBridgeTest {

    private fun <T : View> find(view: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
        if (type.isInstance(view) && match(type.cast(view)!!)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, match)?.let { return it }
        return null
    }

    @Test
    fun externalUrlIsLoadedAndDialogCallIsAnswered() {
        AppProviders.install()
        // the system's part: the screen binds the location service and gets its binder
        val app = RuntimeEnvironment.getApplication()
        val activityClass = com.Renrivo.android.slitte.WebActivity::class.java
        val intent = Intent(RuntimeEnvironment.getApplication(), activityClass)
            .putExtra("INTENT_EXTRA_URL_EXTERN", "https://example.com/page")
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val webView = find(activity.window.decorView, ChaynsWebView::class.java)!!
        assertEquals("https://example.com/page", shadowOf(webView).lastLoadedUrl)
        val page = shadowOf(webView).getJavascriptInterface("chaynsApp") as ChaynsCallInterface

        page.jsonCall("""{"action":75,"value":{"callback":"window.onChaynsError"}}""")
        page.jsonCall("""{"action":16,"value":{"callback":"window.cb.dialog","dialog":{"title":"Hi","message":"Sure?","buttons":[{"text":"OK","buttonType":1},{"text":"No","buttonType":0}]}}}""")
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        val ok = find(dialog.window!!.decorView, Button::class.java) { it.text.toString() == "OK" }!!
        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("\"window.cb.dialog\"") && script.contains("\"buttonType\":1"))
    }
}
