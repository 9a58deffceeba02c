/*
 * Hosts a WebView login page whose URL comes from the APPLE_URL_EXTERN intent extra, and reports
 * the outcome through EventBus as an OnAppleLoggedInEvent before finishing. On success,
 * OAuthWebViewClient pulls the "code" query parameter from a navigation URL, posts it with the
 * second argument false and closes the activity. Back presses and the up arrow both post a null
 * code with the second argument true. onCreate styles the action bar, the up arrow and the status
 * bar before the WebView is set up.
 */
package com.Renrivo.android.slitte.manager.Apple

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnAppleLoggedInEvent
import com.Renrivo.android.slitte.utils.events.EventBus
import com.renrivo.javaLogger.Log

class AppleActivity : AppCompatActivity() {

    private var mWebView: WebView? = null

    /**
     * Added in onCreate with enabled set to true, so every back press is taken over and reported
     * as a cancellation rather than using the default back navigation.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            sendLoginCanceledEventFinish()
        }
    }

    companion object {
        val TAG: String = AppleActivity::class.java.name
        /**
         * Intent extra key under which the caller passes the login URL; read once in onCreate.
         */
        const val APPLE_URL_EXTERN = "APPLE_URL_EXTERN"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso)

        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        val intent = intent
        // Without the extra, appleLoginUrl stays null and the WebView is configured but never
        // loads a page.
        val appleLoginUrl = if (intent != null && intent.hasExtra(APPLE_URL_EXTERN)) {
            intent.getStringExtra(APPLE_URL_EXTERN)
        } else {
            null
        }

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ColorDrawable(Color.parseColor("#F9F9F9")))
            val text: Spannable = SpannableString(actionBar.getTitle())
            text.setSpan(ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            actionBar.title = ""
        }

        val upArrow: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        if (upArrow != null) {
            // The arrow takes the app's default scheme color when SlitteApp.isChaynsApp is true,
            // otherwise ColorManager's menuActiveIcon color.
            upArrow.setColorFilter(
                if (SlitteApp.isChaynsApp) SlitteApp.defaultColorSchemeColor else ColorManager.getINSTANCE().menuActiveIcon,
                PorterDuff.Mode.SRC_ATOP
            )
        }

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setHomeAsUpIndicator(upArrow)
        }

        SlitteApp.setStatusBarColor(this, Color.parseColor("#F9F9F9"))
        // Dark-mode status bar text is chosen if system dark mode is on or the current
        // SlitteActivity reports a DARK location color mode; a null SlitteActivity instance counts
        // as not dark.
        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this) || SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK)

        val ssoWebview: WebView? = findViewById(R.id.ssoWebview)
        if (ssoWebview != null) {
            ssoWebview.isVerticalScrollBarEnabled = false
            ssoWebview.isHorizontalScrollBarEnabled = false

            ssoWebview.setWebViewClient(OAuthWebViewClient())
            ssoWebview.settings.javaScriptEnabled = true
            if (appleLoginUrl != null) {
                ssoWebview.loadUrl(appleLoginUrl)
            }
        }
        mWebView = ssoWebview
    }

    /**
     * Shared cancel path for back press and the up arrow: the caller gets an event with no code,
     * then the activity closes.
     */
    private fun sendLoginCanceledEventFinish() {
        EventBus.getInstance().post(OnAppleLoggedInEvent(null, true))
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionsItemSelected")
        // Only the home/up item is handled here; any other item falls through to the default
        // handling.
        if (item.itemId == android.R.id.home) {
            sendLoginCanceledEventFinish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks each URL the page tries to navigate to inside the WebView; the first one with a
     * non-empty "code" query parameter ends the flow.
     */
    private inner class OAuthWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var redirect = false
            try {
                // Example: a redirect to a URL ending in ?code=abc&state=x gives "abc"; a URL
                // without that parameter gives null and loads normally.
                val code = Uri.parse(url).getQueryParameter("code")
                if (code != null && !TextUtils.isEmpty(code)) {
                    EventBus.getInstance().post(OnAppleLoggedInEvent(code, false))
                    finish()
                    // Returning true stops the WebView from loading the redirect target while the
                    // activity finishes; if parsing throws, redirect stays false and the URL loads
                    // as usual.
                    redirect = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return redirect
        }
    }
}
