/*
 * Runs the load cycle of a tab's web view. It hands special links to outside apps and covers the
 * page with a placeholder showing the tab's icon while the page loads. When the page finishes it
 * fades the page in, and when loading fails it swaps in an offline panel or a server-error panel.
 * The constructor builds the placeholder icon and wires up both error panels inside the
 * placeholder container. Then onPageStarted resets those panels and arms a 60-second timeout,
 * while onPageFinished, both onReceivedError overloads and onReceivedHttpError cancel it and
 * either reveal the page or fall back to showErrorScreen. The flags errorWhileLoading, isErrorPage
 * and serverError are shared by these callbacks, so the order in which the web view fires them
 * decides what the user sees; shouldInterceptRequest can also serve stored resources from app
 * storage.
 */
package com.Renrivo.android.slitte.web

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.MailTo
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.IconView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.getRequestId
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.GlobalInformation
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.WebviewResource
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.ResourceManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData

import java.util.Locale
import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * activity supplies resources and starts outside apps. The web view parameter is used only while
 * constructing. rlTappPlaceholderContainer is the view laid over the page during loading and holds
 * the icon and both error panels; when it is null, no placeholder, icon or error panel is ever
 * shown.
 */
class ChaynsWebViewClient(
    private val activity: Activity,
    _webView: ChaynsWebView,
    internal val rlTappPlaceholderContainer: View?
) : WebViewClient() {

    companion object {
        private val TAG = ChaynsWebViewClient::class.java.name
    }

    /**
     * Looked up once, on first use, inside the placeholder container; it stays null when there is
     * no container, and the cast throws if the found view is not an ImageView.
     */
    private val itvTappImage: ImageView? by lazy {
        rlTappPlaceholderContainer?.let { it.findViewById<View>(R.id.itvTappBackground) as ImageView }
    }

    /**
     * Cleared at every page start and set only through setDomReady; onPageFinished ignores a
     * finish reported while offline unless this is true.
     */
    private var isDomReady = false
    internal var clErrorContent: ConstraintLayout? = null
    private var rlServerErrorContainer: RelativeLayout? = null
    private var tvServerErrorTimer: TextView? = null
    internal val logstashData: LogstashData by lazy { LogstashData() }
    /**
     * Set by onReceivedHttpError for a main-frame 5xx response and cleared when showErrorScreen
     * hides the server panel; onPageFinished does not reveal the page while it is true.
     */
    internal var serverError = false
    /**
     * Bound to the looper of the thread that builds the client and used only to post and remove
     * the long-load timeout.
     */
    private val reloadHandler: Handler
    /**
     * The single pending timeout; each page start removes the old one before posting a new one,
     * and a finish or an error removes it.
     */
    private var longLoadRunnable: Runnable? = null
    /**
     * Guards instantiateErrorPage so the panels are wired up once, until clearErrorPage resets
     * this flag.
     */
    internal var isErrorPage = false
    /**
     * The countdown shown on the server panel; it is rebuilt when the panels are wired up, started
     * by showServerErrorScreen and cancelled at every page start.
     */
    private var serverErrorCounter: CountDownTimer? = null
    private var disableErrorPage = false
    private var disableLongLoadTimeout = false
    /**
     * Holds the fade into the offline panel; showErrorScreen returns early while it is started or
     * running, so two fades never overlap.
     */
    private var errorScreenAnimationSet: AnimatorSet? = null
    /**
     * Set by a failed request or by the timeout and cleared only when a page other than a blank
     * one starts; while true, the page is not faded in and the tab is not marked as loaded.
     */
    var errorWhileLoading = false
        private set

    init {
        // The tab comes from the container's tag; anything else there leaves tab null and no icon
        // is built.
        val tab = rlTappPlaceholderContainer?.tag as? Tab
        var colorMode = SettingsManager.getINSTANCE(activity).themeMode
        // A stored test preference overrides the theme mode when it exists: true forces dark and
        // false forces light.
        if (Preferences.exists(
                SlitteApp.appContext, "PREF_DARK_MODE_TEST"
            )
        ) {
            colorMode =
                if (Preferences.getPreference(
                        SlitteApp.appContext,
                        "PREF_DARK_MODE_TEST",
                        false
                    )
                ) ColorManager.MODE.DARK else ColorManager.MODE.LIGHT
        }
        // The title colour with its alpha scaled to 60 percent, for example alpha 255 becomes 153
        // while red, green and blue stay unchanged.
        var iconColor = getColorWithAlpha(ColorManager.getINSTANCE().title, 0.6f)
        if (rlTappPlaceholderContainer != null) {
            if (!SlitteApp.isChaynsApp) {
                rlTappPlaceholderContainer.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
            }
        }

        // With high text contrast on, the faded colour is replaced by pure white in dark mode and
        // pure black otherwise; without it the faded title colour is kept.
        if (colorMode === ColorManager.MODE.DARK) {
            if (SlitteApp.isHighTextContrastEnabled) {
                iconColor = ColorManager.COLORS.WHITE.getColor()
            }
        } else {
            if (SlitteApp.isHighTextContrastEnabled) {
                iconColor = ColorManager.COLORS.BLACK.getColor()
            }
        }
        var iv: Drawable? = null
        // The icon is built only when both the tab and the image view exist; a tab that hides its
        // background icon just hides the view.
        if (tab != null && itvTappImage != null) {
            if (tab.isHideBackgroundIcon) {
                itvTappImage?.visibility = View.GONE
            } else {
                // A missing style number or icon name leaves iv null, so setImageDrawable below
                // clears any old image.
                val iconStyle = if (tab.iconStyle != null) {
                    Iconify.FAIconStyle.fromInt(tab.iconStyle!!)
                } else {
                    null
                }
                if (tab.icon != null && iconStyle != null) {
                    val bitmap = iconAsBitmap(tab.icon!!, iconStyle)
                    val res = activity.resources
                    iv = BitmapDrawable(res, bitmap)
                    // Under the app flag, with a live activity in light location mode, the icon
                    // gets the inactive bottom-bar colour; every other case uses the icon colour
                    // worked out above.
                    if (SlitteApp.isChaynsApp && SlitteActivity.instance != null && SlitteActivity.instance!!.locationColorMode == ColorManager.MODE.LIGHT) {
                        DrawableCompat.setTint(
                            iv,
                            activity.resources.getColor(R.color.custom_bootom_nav_bar_inactive_light_mode)
                        )
                    } else {
                        DrawableCompat.setTint(iv, iconColor)
                    }
                }

                if (SlitteApp.isChaynsApp) {
                    itvTappImage!!.alpha = 0.3f
                }
                itvTappImage!!.setImageDrawable(iv)
            }
        }

        // Looper.myLooper() is null on a thread without a looper, so the client must be built on a
        // looper thread, normally the main one, or this line throws.
        reloadHandler = Handler(Looper.myLooper()!!)
        // The page starts hidden behind a visible placeholder; it becomes visible only when
        // animateWebViewIn runs after a successful finish.
        _webView.visibility = View.INVISIBLE
        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer.visibility = View.VISIBLE
        }

        // Content debugging can be switched only when the app allows it; an absent preference
        // counts as enabled.
        if (SlitteApp.canWebViewDebugging()) {
            WebView.setWebContentsDebuggingEnabled(
                Preferences.getPreference(
                    SlitteApp.appContext,
                    "PREF_WEBVIEW_DEBUGGING",
                    true
                )
            )
        }
        ResourceManager.Builder.build()

        // The panels take the current system dark mode. The forced showErrorPage call shows the
        // offline panel at once if there is no network while the client is being built.
        instantiateErrorPage(SlitteApp.isDarkModeOn(activity.applicationContext), _webView)
        showErrorPage(true)
    }

    fun getServerError(): Boolean {
        return serverError
    }

    fun setServerError(serverError: Boolean) {
        this.serverError = serverError
    }

    /**
     * Checks only the offline panel; the server-error panel does not count as visible here.
     */
    val isErrorScreenVisible: Boolean
        get() = clErrorContent != null && clErrorContent!!.visibility == View.VISIBLE

    fun getRlServerErrorContainer(): RelativeLayout? {
        return rlServerErrorContainer
    }

    fun setRlServerErrorContainer(rlServerErrorContainer: RelativeLayout?) {
        this.rlServerErrorContainer = rlServerErrorContainer
    }

    /**
     * Only the alpha channel is scaled and rounded, for example alpha 128 times 0.6 gives 76.8,
     * which becomes 77.
     */
    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        val newColor = Color.argb(alpha, r, g, b)
        return newColor
    }

    /**
     * Does its work only when no offline panel is cached, an activity instance exists and
     * isErrorPage is false. Because isErrorPage is set first, the calls from every later
     * onPageStarted skip straight through until clearErrorPage runs.
     */
    private fun instantiateErrorPage(darkMode: Boolean, _webView: WebView?) {
        if (clErrorContent == null && SlitteActivity.instance != null && !isErrorPage) {
            isErrorPage = true
            var colorMode = ColorManager.MODE.LIGHT
            if (darkMode) {
                colorMode = ColorManager.MODE.DARK
            }

            // The offline panel is searched for inside the placeholder container, so without a
            // container every styling step below is skipped.
            clErrorContent =
                rlTappPlaceholderContainer?.let { it.findViewById<View>(R.id.errorContent) as ConstraintLayout }
            if (clErrorContent != null) {
                val errorText = clErrorContent!!.findViewById<TextView>(R.id.errorText)
                val errorButton = clErrorContent!!.findViewById<Button>(R.id.errorButton)
                val errorIcon = clErrorContent!!.findViewById<IconView>(R.id.errorIcon)

                if (darkMode) {
                    clErrorContent!!.setBackgroundColor(getTappBackground(colorMode))
                } else {
                    clErrorContent!!.setBackgroundColor(
                        ContextCompat.getColor(
                            activity,
                            R.color.fragment_background_light_mode
                        )
                    )
                }

                // Both colours come from the default scheme colour. The icon uses it in light mode
                // and white in dark mode, and the button tint uses it in both.
                val mainColor = SlitteApp.defaultColorSchemeColor
                val fontColor = SlitteApp.defaultColorSchemeColor
                errorIcon.setTextColor(
                    if (darkMode) {
                        ColorManager.COLORS.WHITE.getColor()
                    } else {
                        mainColor
                    }
                )
                errorIcon.setIcon("fa-wifi-slash")
                errorIcon.alpha = 0.3f
                if (colorMode === ColorManager.MODE.DARK) {
                    errorText.setTextColor(ColorManager.COLORS.WHITE.getColor())
                } else {
                    errorText.setTextColor(ColorManager.COLORS.BLACK.getColor())
                }

                val buttonBackground =
                    ContextCompat.getDrawable(activity.applicationContext, R.drawable.rounded_corner)
                // The factor goes to calculateColor together with the scheme colour and white;
                // dark mode passes the larger factor, 0.88 instead of 0.77.
                var factor = 0.77f
                if (colorMode === ColorManager.MODE.DARK) {
                    factor = 0.88f
                }
                if (buttonBackground != null) {
                    buttonBackground.setColorFilter(
                        ColorManager.getINSTANCE().calculateColor(
                            factor,
                            fontColor,
                            ColorManager.COLORS.WHITE.getColor()
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                    errorButton.background = buttonBackground
                }
                // Retry stays on the offline panel while there is still no network. Otherwise it
                // forces a fresh load and reloads the page.
                errorButton.setOnClickListener {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        showErrorPage(true)
                    } else {
                        if (_webView != null) {
                            if (_webView is ChaynsWebView) {
                                _webView.setForceReloadOnNextLoad(true)
                            }

                            val tab = _webView.tag as? Tab
                            if (tab != null) {
                                // A web view sitting on about:blank would only reload the blank
                                // page, so it loads the tab's URL instead; the !! throws if the
                                // tab has no URL.
                                if (_webView.url == "about:blank") {
                                    //trigger right load if old web reference
                                    _webView.loadUrl(tab.url!!)
                                } else {
                                    _webView.reload()
                                }
                            } else {
                                _webView.reload()
                            }
                        }
                    }
                }
            }


            // The server panel is also searched for inside the placeholder container, so it can
            // only exist when that container exists.
            rlServerErrorContainer =
                rlTappPlaceholderContainer?.let { it.findViewById<View>(R.id.rlServerErrorContainer) as RelativeLayout }
            if (rlServerErrorContainer != null) {
                val tvServerErrorText =
                    rlServerErrorContainer!!.findViewById<TextView>(R.id.tvServerErrorText)

                tvServerErrorText.setText(TextStrings.ChaynsWebView.getServerErrorGeneral())

                if (colorMode === ColorManager.MODE.DARK) {
                    tvServerErrorText.setTextColor(ColorManager.COLORS.WHITE.getColor())
                } else {
                    tvServerErrorText.setTextColor(ColorManager.COLORS.BLACK.getColor())
                }

                tvServerErrorTimer =
                    rlServerErrorContainer!!.findViewById<TextView>(R.id.tvServerErrorTimer)
                // The old timer is cancelled before it is replaced, so two timers never write to
                // the same text view.
                if (serverErrorCounter != null) {
                    serverErrorCounter!!.cancel()
                }
                // 600000 ms with a 1000 ms tick is a ten-minute countdown that updates once per
                // second; it is only created here, not started.
                serverErrorCounter = object : CountDownTimer(600000, 1000) {
                    override fun onTick(millisUntilFinished: Long) {
                        // For example, 125000 ms left gives min 2 and sec (125000 - 120000) / 1000
                        // = 5, shown as "02:05".
                        val min = millisUntilFinished / (60 * 1000)
                        val sec = (millisUntilFinished - min * 60 * 1000) / 1000

                        tvServerErrorTimer!!.text =
                            String.format("%02d", min.toInt()) + ":" + String.format(
                                "%02d",
                                sec.toInt()
                            )
                    }

                    // When the countdown runs out it reloads through the same path as the retry
                    // button, but without checking the network first.
                    override fun onFinish() {
                        _webView?.let {
                            if (_webView is ChaynsWebView) {
                                _webView.setForceReloadOnNextLoad(true)
                            }

                            val tab = _webView.tag as? Tab
                            if (tab != null) {
                                if (_webView.url == "about:blank") {
                                    //trigger right load if old web reference
                                    _webView.loadUrl(tab.url!!)
                                } else {
                                    _webView.reload()
                                }
                            } else {
                                _webView.reload()
                            }
                        }
                    }
                }
            }
            // The scope is created on the spot on the IO dispatcher, so nothing in this class
            // cancels the coroutine or ties it to the client's life.
            CoroutineScope(Dispatchers.IO).launch {
                ErrorPagePingCoroutine(_webView, this@ChaynsWebViewClient).run()
            }
        }
    }

    /**
     * Rereads the localised server-error text on the main thread; it does nothing while no server
     * panel has been found.
     */
    fun updateLanguage() {
        CoroutineScope(Dispatchers.Main).launch {
            val tvServerErrorText =
                rlServerErrorContainer?.findViewById<TextView>(R.id.tvServerErrorText)
            tvServerErrorText?.text = TextStrings.ChaynsWebView.getServerErrorGeneral()
        }
    }

    /**
     * Lets the next instantiateErrorPage call, made at the next page start, look up and restyle
     * the panels again.
     */
    fun clearErrorPage() {
        isErrorPage = false
        clErrorContent = null
    }

    /**
     * Light and pure modes give white and dark gives BACKGROUND10; any other mode keeps 0, a fully
     * transparent colour.
     */
    private fun getTappBackground(theme: ColorManager.MODE): Int {
        var color: Int = if (theme == ColorManager.MODE.LIGHT) {
            ColorManager.COLORS.WHITE.getColor()
        } else {
            0
        }
        if (theme == ColorManager.MODE.DARK) {
            color = ColorManager.COLORS.BACKGROUND10.getColor()
        }
        if (theme == ColorManager.MODE.PURE) {
            color = ColorManager.COLORS.WHITE.getColor()
        }
        return color
    }

    /**
     * Returns early when the offline panel is already fully shown, unless forced. It acts only
     * when there is no network, by making that panel opaque and visible; with a network it changes
     * nothing.
     */
    private fun showErrorPage(force: Boolean) {
        if (clErrorContent != null && clErrorContent!!.visibility == View.VISIBLE && clErrorContent!!.alpha == 1f && !force) {
            return
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            if (clErrorContent != null) {
                clErrorContent!!.alpha = 1f
                clErrorContent!!.visibility = View.VISIBLE
            }

            return
        }
    }

    /**
     * Returning true means this client handled the URL and the web view will not load it; false
     * lets the web view load it. The checks run in order on plain substrings, so ".mp3" anywhere
     * in the URL, even in a query, sends it to an audio player.
     */
    override fun shouldOverrideUrlLoading(_webView: WebView, _url: String): Boolean {
        Log.v(TAG, "shouldOverrideUrlLoading", LogData().add("url", _url))
        try {
            // After handing the file to an outside player, loading stops and the view is blanked,
            // so the media URL is not left half-loaded in the page.
            if (_url.contains(".mp3")) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(_url), "audio/*")
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                _webView.context.startActivity(intent)
                _webView.stopLoading()
                _webView.loadUrl("about:blank")
                return true
            } else if (_url.contains(".mp4") || _url.contains(".3gp")) {
                // For URLs with this host a login page stays in the web view; otherwise the part
                // after the first "!" is taken as the video address. Without a "!", indexOf gives
                // -1 and substring(0) keeps the whole URL.
                if (_url.contains("facebook.com")) {
                    if (_url.contains("login.php")) {
                        return false
                    }
                    val play = _url.substring(_url.indexOf("!") + 1)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(Uri.parse(play), "video/*")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    _webView.context.startActivity(intent)
                    _webView.stopLoading()
                    _webView.loadUrl("about:blank")
                    return true
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(Uri.parse(_url), "video/*")
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                _webView.context.startActivity(intent)
                _webView.stopLoading()
                _webView.loadUrl("about:blank")
                return true
            } else if (_url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(_url))
                _webView.context.startActivity(intent)
                return true
            } else if (_url.startsWith("mailto:")) {
                // Extract the MailTo URI
                val mail = MailTo.parse(_url)

                //Create new email intent for the generic client
                val email = Intent(Intent.ACTION_SEND)

                // It is most likely a text/plain message
                email.type = "text/plain"

                // Add the email address(es), split by commas
                email.putExtra(
                    Intent.EXTRA_EMAIL, if (mail.to != null) mail.to!!.split(",")
                        .toTypedArray() else arrayOf<String>()
                )

                // Add the email address(es), split by commas
                email.putExtra(
                    Intent.EXTRA_CC, if (mail.cc != null) mail.cc!!.split(",")
                        .toTypedArray() else arrayOf<String>()
                )

                // Pass through the subject and message
                email.putExtra(Intent.EXTRA_SUBJECT, if (mail.subject != null) mail.subject else "")
                email.putExtra(Intent.EXTRA_TEXT, if (mail.body != null) mail.body else "")

                // Launch the Mailto activity
                _webView.context.startActivity(email)
                return true
            } else {
                // Clearing component and selector after parsing leaves the target to be resolved
                // from the intent's action, data and categories rather than from a named
                // component.
                if (_url.startsWith("intent://")) {
                    val context = _webView.context
                    val intent: Intent? = Intent.parseUri(
                        _url,
                        Intent.URI_INTENT_SCHEME
                    )
                    if (intent != null) {
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        val packageManager = context.packageManager
                        val info = packageManager.resolveActivity(
                            intent,
                            PackageManager.MATCH_DEFAULT_ONLY
                        )
                        // An intent link with an http or https scheme loads its fallback URL
                        // inside the web view. A null scheme in requireNonNull, or a missing
                        // fallback in the !!, throws and ends up in the catch below.
                        if (Objects.requireNonNull(intent.scheme) == "https" || intent.scheme == "http") {
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            _webView.loadUrl(fallbackUrl!!)
                            return true
                        }
                        // For any other scheme the intent is started when an activity resolves;
                        // otherwise the fallback URL is opened with a view intent.
                        if (info != null) {
                            context.startActivity(intent)
                            return true
                        } else {
                            // fallback to browser
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                            return true
                        }
                    }
                    return false
                }
            }
            // Any scheme still left that is not http or https, such as a custom app scheme, goes
            // to an outside app; http and https fall through to return false.
            if (!URLUtil.isNetworkUrl(_url)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(_url))
                _webView.context.startActivity(intent)
                return true
            }
        } catch (e: Exception) {
            // Any failure, including no app being able to open the link, is logged and shown as a
            // toast, and the method then returns false so the web view tries to load the URL
            // itself.
            Log.e(TAG, "shouldOverrideUrlLoading", LogData().add("ex_message", e.message))
            Toast.makeText(
                _webView.context, TextStrings.ChaynsWebView.getNoAppToHandle(),
                Toast.LENGTH_LONG
            ).show()
        }
        return false
    }

    /**
     * Resets per-load state, hides both error panels, shows the placeholder, sends tabs marked for
     * an outside browser away and arms the long-load timeout.
     */
    override fun onPageStarted(_webView: WebView?, _url: String, favicon: Bitmap?) {
        isDomReady = false

        if (SlitteActivity.instance != null && !SlitteActivity.instance!!.isAnimating) {
            SlitteActivity.instance!!.hideWebviewScreenshot()
        }

        // Normally a no-op, because the panels are wired up once; after clearErrorPage it rebuilds
        // them with the current dark mode.
        instantiateErrorPage(SlitteApp.isDarkModeOn(activity.applicationContext), _webView)
        Log.v(TAG, "onPageStarted", LogData().add("url", _url))

        if (_url.contains("login.chayns")) {
            Log.i(TAG, "Loading LoginDialog Url started", logstashData)
        }

        // An unchecked cast: this client only works with the custom web view type, and any other
        // view throws ClassCastException here.
        val webView = _webView as ChaynsWebView

        webView.setWebViewLoading(true)
        // A blank load keeps the error flag, so the about:blank load that follows an error does
        // not clear it; any other URL starts with a clean flag.
        if (!_url.contains("blank")) {
            errorWhileLoading = false
        }
        // Removes the tap-to-retry listener set by showErrorScreen and brings the placeholder back
        // fully opaque.
        if (rlTappPlaceholderContainer != null) {
            rlTappPlaceholderContainer.setOnClickListener(null)
            rlTappPlaceholderContainer.alpha = 1f
            rlTappPlaceholderContainer.visibility = View.VISIBLE
        }

        val tab = webView.tag as? Tab
        val res = SlitteApp.appContext?.resources
        if (itvTappImage != null && res != null && SlitteApp.isChaynsApp && TabManager.getINSTANCE().findFirstTappInGroup(
                res.getInteger(R.integer.general_group_tappid)
            ) != null
        ) {
            itvTappImage!!.visibility = View.VISIBLE
        }

        // Hides both panels and stops the countdown, so a new load starts without any error UI.
        if (clErrorContent != null) {
            clErrorContent!!.visibility = View.GONE
        }
        if (rlServerErrorContainer != null) {
            rlServerErrorContainer!!.visibility = View.GONE
        }
        serverErrorCounter?.cancel()

        // A restored view whose tab already finished loading keeps its content and skips the
        // reset, hiding and timeout; onPageFinished then only fades it in.
        if (webView.isRestoredState && tab != null && tab.isUrlLoaded) {
            return
        }

        // Read before any reset; the placeholder handling below applies only when the mode equals
        // -1.
        val cacheMode = webView.settings.cacheMode

        tab?.isUrlLoaded = false
        // Loading a URL that differs, ignoring case, from the view's first URL calls reset()
        // first.
        if (!(webView.originalUrl == null) && !webView.originalUrl.equals(
                _url,
                ignoreCase = true
            )
        ) {
            webView.reset()
        }
        // Lowercased first, so "?FullHeight=1" also matches.
        webView.isFullHeight = _url.lowercase(Locale.getDefault()).contains("fullheight=1")
        if (activity is SlitteActivity) {
            activity.showActionBar()
        }
        // The page stays fully transparent until animateWebViewIn fades it to alpha 1.
        webView.alpha = 0f
        // The placeholder is hidden for a tab named "About", compared ignoring case; every other
        // tab shows it over the hidden page.
        if (this.rlTappPlaceholderContainer != null && tab != null && cacheMode == -1) {
            if (tab.name != null && tab.name.equals("About", ignoreCase = true)) {
                if (rlTappPlaceholderContainer != null) {
                    rlTappPlaceholderContainer.visibility = View.GONE
                }
            } else {
                webView.visibility = View.INVISIBLE
                rlTappPlaceholderContainer?.visibility = View.VISIBLE
            }
        }
        webView.chaynsWebView.hideFabButton()
        // A tab whose browser is "extern" opens the URL in an outside app and blanks the view;
        // that blank load starts again here and keeps the current error flag.
        if (tab != null && !TextUtils.isEmpty(tab.browser) && tab.browser.equals(
                "extern",
                ignoreCase = true
            )
        ) {
            webView.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(_url)))
            webView.stopLoading()
            webView.loadUrl("about:blank")
        } else {
            super.onPageStarted(_webView, _url, favicon)
        }


        // Only one timeout is armed at a time. If neither a finish nor an error removes it within
        // 60 s, it marks the load as failed, stops it, logs it and shows the offline panel; while
        // the app is in the background the runnable does nothing and is not posted again.
        if (!disableLongLoadTimeout) {
            if (longLoadRunnable != null) {
                reloadHandler.removeCallbacks(longLoadRunnable!!)
            }
            longLoadRunnable = Runnable {
                if (SlitteApp.isAppForeground) {
                    errorWhileLoading = true
                    val localWebView = _webView as ChaynsWebView
                    localWebView.stopLoading()

                    if (localWebView.tag is Tab) {
                        logstashData.add("failingUrl", (localWebView.tag as Tab).url)
                    }
                    Log.w(
                        "WebViewClient", "longLoadRunnable showErrorScrreen", logstashData
                    )

                    showErrorScreen(_webView)
                }
            }
            // 60 * 1000 gives 60000 ms.
            reloadHandler.postDelayed(longLoadRunnable!!, 60 * 1000L)
        }

        // This check only runs when the user is not logged in and the URL equals the corrected
        // login dialog URL with the initialHidden flag.
        if (SlitteApp.isChaynsApp && !LoginManager.getInstance().isLoggedIn) {
            val loginDialogUrl = SettingsManager.getINSTANCE(activity).loginDialogUrl
            if (SlitteURLHelper.checkAndCorrectUrl(
                    "$loginDialogUrl&initialHidden"
                ) == _url
            ) {
                //don't show a scrollbar during the dialog melt animation
                webView.isVerticalScrollBarEnabled = false
                webView.isHorizontalScrollBarEnabled = false
            }
        }
    }

    /**
     * A finish reported while offline counts only after setDomReady; otherwise the callback is
     * ignored, and loading state, the timeout and the placeholder are left as they are.
     */
    override fun onPageFinished(_webView: WebView, _url: String) {
        if (!NetworkUtils.isNetworkAvailable() && !isDomReady) {
            return
        }

        Log.v(TAG, "onPageFinished", LogData().add("url", _url))
        if (_url.contains("login.chayns")) {
            Log.i(TAG, "Loading LoginDialog Url finished", logstashData)
        }

        val webView = _webView as ChaynsWebView

        webView.setWebViewLoading(false)
        val tab = _webView.tag as? Tab

        if (SlitteApp.isChaynsApp && !LoginManager.getInstance().isLoggedIn) {
            val loginDialogUrl = SettingsManager.getINSTANCE(activity).loginDialogUrl
            if (SlitteURLHelper.checkAndCorrectUrl(
                    "$loginDialogUrl&initialHidden"
                ) == _url
            ) {
                // The dialog is loaded hidden; once finished, the page script is told to keep it
                // hidden.
                _webView.evaluateJavascript("window.setLoginVisible(false)", null)
            }
        }

        // A restored view whose tab was already loaded only clears the restored flag and swaps the
        // placeholder for the page.
        if (webView.isRestoredState && tab != null && tab.isUrlLoaded) {
            webView.setRestoredState(false)
            animateErrorContentOut()
            animateWebViewIn(_webView)
            return
        }

        webView.setRestoredState(false)

        // The tab counts as loaded only after an error-free load; errors set isUrlLoaded back to
        // false.
        if (tab != null) {
            if (!errorWhileLoading) {
                tab.isUrlLoaded = true
            }
        }
        val cacheMode = _webView.settings.cacheMode

        // After an error the timeout was already removed or has already run, so it is only removed
        // here on success.
        if (!errorWhileLoading) {
            if (longLoadRunnable != null) {
                reloadHandler.removeCallbacks(longLoadRunnable!!)
            }
        }

        // The page is revealed only with no error, an existing placeholder, a cache mode other
        // than cache-only and no server error.
        if (!errorWhileLoading && rlTappPlaceholderContainer != null && cacheMode != WebSettings.LOAD_CACHE_ONLY && !serverError) {
            if (tab != null) {
                if (tab.name == null || !tab.name.equals("About", ignoreCase = true)) {
                    //when about tabb is loaded from cache 90 is reached and invisibleview is shown but we don't want this
                    if (webView.progress > 90) {
                        animateErrorContentOut()
                        animateWebViewIn(_webView)
                    }
                }
            }

            val context = activity.applicationContext
            // The base call, the focus request and the visibility event need a network connection;
            // the steps below run either way.
            if (StaticMethods.hasNetworkConnection(context)) {
                super.onPageFinished(_webView, _url)
                _webView.requestFocus(View.FOCUS_DOWN)
                webView.chaynsWebView.tappVisibilityChanged("onLoad", "onFocus")
            }
            // The tab's global information goes as a JSON-like argument to the page's
            // document-ready function.
            if (webView.isSendDocumentReady) {
                val globalInformation = GlobalInformation.getGlobalInformation(tab).toString()
                _webView.evaluateJavascript(
                    "ChaynsDocumentReady($globalInformation)",
                    null
                )
            }
            // The history is cleared once per request, because the flag is reset right after.
            if (webView.isClearHistory) {
                _webView.clearHistory()
                webView.isClearHistory = false
            }
            // A callback registered for this tab is called once as a JavaScript function and then
            // removed, so a later finish does not run it again.
            if (tab != null && SlitteApp.getTappCallbacks(tab.tappID) != null) {
                _webView.evaluateJavascript(
                    SlitteApp.getTappCallbacks(tab.tappID) + "()",
                    null
                )
                SlitteApp.removeTappCallbacks(tab.tappID)
            }
            // Pseudo URLs starting with javascript, window, about or chrome are skipped; real
            // pages are checked one second later on the main thread.
            if (tab != null && !_url.startsWith("javascript") && !_url.startsWith("window") && !_url.startsWith(
                    "about"
                ) && !_url.startsWith("chrome")
            ) {
                val localTab = tab
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(Runnable {
                    (_webView as ChaynsWebView).checkChaynsLoaded(localTab.tappID)
                }, 1000)
            }
            webView.callWebviewLoadedCallback(true)

        }
    }

    /**
     * Posted to the main looper so it can be called from any thread. The cancel must come first,
     * because cancelling the fade-out fires onAnimationCancel, which sets the container to GONE
     * before this shows it again.
     */
    fun showLoadedError(webView: WebView) {
        if (rlTappPlaceholderContainer == null) {
            return
        }

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            rlTappPlaceholderContainer.animate().cancel()
            rlTappPlaceholderContainer.visibility = View.VISIBLE
            if (webView.tag is Tab) {
                logstashData.add("failingUrl", (webView.tag as Tab).url)
            }
            Log.w(
                "WebViewClient", "showLoadedError showErrorScreen ", logstashData
            )
            showErrorScreen(webView)
        }
    }

    /**
     * Fades the placeholder out over 200 ms and then removes it from layout; the offline panel is
     * hidden too only while pingCheck is false. A container that is already GONE is left alone.
     */
    fun animateErrorContentOut() {
        if (rlTappPlaceholderContainer != null && rlTappPlaceholderContainer.visibility != View.GONE) {
            rlTappPlaceholderContainer.alpha = 1f
            rlTappPlaceholderContainer.animate().alpha(0f).duration = 200
            rlTappPlaceholderContainer.animate()
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        rlTappPlaceholderContainer.visibility = View.GONE
                        if (clErrorContent != null && !NetworkUtils.pingCheck.value) {
                            clErrorContent!!.visibility = View.GONE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        rlTappPlaceholderContainer.visibility = View.GONE
                    }
                })
        }
    }

    fun animateWebViewIn(_webView: WebView?) {
        // After a failed load the page stays hidden; it is only faded in, over 1000 ms, when it is
        // not already visible at full opacity.
        if (errorWhileLoading) {
            return
        }

        if (_webView != null && (_webView.visibility != View.VISIBLE || _webView.alpha != 1f)) {
            _webView.visibility = View.VISIBLE
            _webView.animate().alpha(1f).duration = 1000
        }
    }

    /**
     * The older error callback; the newer overload below does not call super, so it never forwards
     * here.
     */
    override fun onReceivedError(
        _webView: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        super.onReceivedError(_webView, errorCode, description, failingUrl)
        Log.v(
            "WebViewClient", "onReceivedError", LogData().add("errorCode", errorCode)
                .add("description", description)
                .add("failingUrl", failingUrl)
        )

        errorWhileLoading = true
        if (failingUrl.contains("login.chayns")) {
            // For login dialog URLs the three listed codes are logged as warnings and any other
            // code as an error.
            when (errorCode) {
                -8, -6, -2 -> {
                    Log.w(
                        TAG, "error while Loading LoginDialog Url: $errorCode, $description",
                        logstashData
                    )
                }

                else -> {
                    Log.e(
                        TAG, "error while Loading LoginDialog Url: $errorCode, $description",
                        logstashData
                    )
                }
            }
        }

        if (longLoadRunnable != null) {
            reloadHandler.removeCallbacks(longLoadRunnable!!)
        }

        // The error screen is shown before loading stops. The view is blanked only when offline
        // and no error page has been set up.
        showErrorScreen(_webView)
        _webView.stopLoading()

        if (!NetworkUtils.isNetworkAvailable() && !isErrorPage) {
            _webView.loadUrl("about:blank")
        }
        if (_webView.tag is Tab) {
            (_webView.tag as Tab).isUrlLoaded = false
        }
        if (_webView is ChaynsWebView) {
            _webView.callWebviewLoadedCallback(false)
        }
    }

    override fun onReceivedError(
        _webView: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Each call builds fresh log data, tagged with the person ID only for a logged-in user
        // with a non-empty ID.
        val logstashData = LogstashData()
        if (LoginManager.getInstance().isLoggedIn && !LoginManager.getInstance().getPersonID()
                .isNullOrEmpty()
        ) {
            logstashData.setPersonId(LoginManager.getInstance().getPersonID()!!)
        }

        var urlString =
            request.url.scheme + "://" + request.url.authority + request.url.path
        if (!request.url.query.isNullOrEmpty()) {
            urlString = urlString + "?" + request.url.query
        }

        // Only main-frame failures are logged here; the three connection codes are warnings and
        // every other code is an error.
        if (request.isForMainFrame) {
            when (error.errorCode) {
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> {
                    Log.w(
                        "WebViewClient", "onReceivedError",
                        logstashData.add("errorCode", error.errorCode)
                            .add("description", error.description)
                            .add("failingUrl", urlString)
                    )
                }
                else -> {
                    Log.e(
                        "WebViewClient", "onReceivedError",
                        logstashData.add("errorCode", error.errorCode)
                            .add("description", error.description)
                            .add("failingUrl", urlString)
                    )
                }
            }
        }

        // Set for every failed request, main frame or not, before the main-frame check below.
        errorWhileLoading = true
        if (urlString.contains("login.chayns")) {
            when (error.errorCode) {
                ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> {
                    Log.w(
                        TAG, "error while Loading LoginDialog Url: ${error.errorCode}, ${error.description}",
                        logstashData
                    )
                }

                else -> {
                    Log.e(
                        TAG, "error while Loading LoginDialog Url: ${error.errorCode}, ${error.description}",
                        logstashData
                    )
                }
            }
        }

        if (longLoadRunnable != null) {
            reloadHandler.removeCallbacks(longLoadRunnable!!)
        }

        // The error screen is shown only for a main-frame failure on a page that is not already
        // blank; the coroutine runs the UI work on the main dispatcher.
        if (request.isForMainFrame && _webView.url != "about:blank") {
            CoroutineScope(Dispatchers.Main).launch {
                showErrorScreen(_webView)
                _webView.stopLoading()

                if (_webView.tag is Tab) {
                    (_webView.tag as Tab).isUrlLoaded = false
                }
                if (_webView is ChaynsWebView) {
                    _webView.callWebviewLoadedCallback(false)
                }
            }
        }
    }

    override fun onReceivedHttpError(
        _webView: WebView,
        request: WebResourceRequest,
        errorResponse: WebResourceResponse
    ) {
        // Only status 500 and above, with a non-empty URL and for the main frame, is handled;
        // other statuses let the response show normally.
        if (errorResponse.statusCode >= 500 && !request.url?.toString().isNullOrEmpty()) {
            if (request.isForMainFrame) {
                val logstashData = LogstashData()
                if (LoginManager.getInstance().isLoggedIn && !LoginManager.getInstance()
                        .getPersonID().isNullOrEmpty()
                ) {
                    logstashData.setPersonId(LoginManager.getInstance().getPersonID()!!)
                }

                var urlString =
                    request.url.scheme + "://" + request.url.authority + request.url.path
                if (!request.url.query.isNullOrEmpty()) {
                    urlString = urlString + "?" + request.url.query
                }

                // The request ID read from the response is logged only when present.
                if (!errorResponse.getRequestId().isNullOrEmpty()) {
                    logstashData.add("request-id", errorResponse.getRequestId())
                }

                Log.w(
                    "HttpServerError",
                    "onReceivedHttpError",
                    logstashData.add("statusCode", errorResponse.statusCode)
                        .add("description", errorResponse.reasonPhrase)
                        .add("failingUrl", urlString)
                )

                // Marks the load as a server error, which stops onPageFinished from revealing the
                // page; this callback does not show a panel itself.
                serverError = true
                CoroutineScope(Dispatchers.IO).launch {
                    ErrorPagePingCoroutine(_webView, this@ChaynsWebViewClient).run()
                }

                _webView.stopLoading()

                if (_webView.tag is Tab) {
                    (_webView.tag as Tab).isUrlLoaded = false
                }
                if (_webView is ChaynsWebView) {
                    _webView.callWebviewLoadedCallback(false)
                }
            }
        }
    }

    /**
     * Skipped only when the server panel is already visible at full opacity and the container is
     * fully opaque too. Otherwise it hides the offline panel, fades the server panel in over one
     * second, starts the countdown, hides the page and fades the icon out over half a second.
     */
    internal fun showServerErrorScreen(_webView: WebView) {
        if (rlServerErrorContainer == null || rlServerErrorContainer!!.visibility != View.VISIBLE || rlServerErrorContainer!!.alpha != 1f || rlTappPlaceholderContainer?.alpha != 1f) {
            rlTappPlaceholderContainer?.visibility = View.VISIBLE
            rlServerErrorContainer?.visibility = View.VISIBLE
            clErrorContent?.visibility = View.GONE
            val fadeIn = AlphaAnimation(0f, 1f)
            fadeIn.duration = 1000
            if (rlServerErrorContainer != null) {
                rlServerErrorContainer!!.startAnimation(fadeIn)
                // The server panel is found inside the placeholder container, so whenever it is
                // not null the container is not null either.
                rlTappPlaceholderContainer!!.startAnimation(fadeIn)
            }
            serverErrorCounter?.start()
            _webView.alpha = 0f
            itvTappImage?.let { itvTappImage ->
                val fadeOut = AlphaAnimation(1f, 0f)
                fadeOut.duration = 500
                fadeOut.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        itvTappImage.visibility = View.GONE
                        rlTappPlaceholderContainer?.visibility = View.VISIBLE
                        getRlServerErrorContainer()!!.visibility = View.VISIBLE
                    }
                }
                )

                itvTappImage.startAnimation(fadeOut)
            }
        }
    }

    /**
     * Gives up early when the web token has expired, while the fade is already running or when the
     * offline panel is already visible. Then it hides a visible server panel and clears
     * serverError, and only after that does it honour disableErrorPage.
     */
    internal fun showErrorScreen(webView: WebView) {
        if (LoginManager.getInstance().isWebTokenExpired) {
            return
        }
        if (errorScreenAnimationSet?.isStarted == true || errorScreenAnimationSet?.isRunning == true) {
            return
        }
        if (clErrorContent != null && clErrorContent!!.visibility == View.VISIBLE) {
            return
        }
        if (rlServerErrorContainer != null && rlServerErrorContainer!!.visibility != View.GONE) {
            rlServerErrorContainer!!.visibility = View.GONE
            serverError = false
        }

        if (disableErrorPage) {
            return
        }

        if (rlTappPlaceholderContainer != null) {
            webView.scrollTo(0, 0)
            val client = this

            // Tapping the placeholder fades it out over 500 ms with the listener from
            // showErrorScreenAnimationListener; onPageStarted removes this listener again.
            rlTappPlaceholderContainer.setOnClickListener {
                val fadeOut = AlphaAnimation(1f, 0f)
                fadeOut.duration = 500

                fadeOut.setAnimationListener(
                    showErrorScreenAnimationListener(webView, client)
                )
                it.startAnimation(fadeOut)
            }

            // The offline panel fades from 0 to 1 while the icon fades from 1 to 0, both together
            // over the set's 500 ms.
            val animators = ArrayList<Animator>()

            errorScreenAnimationSet = AnimatorSet()
            errorScreenAnimationSet!!.duration = 500L

            rlTappPlaceholderContainer.alpha = 1f

            if (clErrorContent != null) {
                clErrorContent!!.visibility = View.VISIBLE
                animators.add(ObjectAnimator.ofFloat(clErrorContent, "alpha", 0f, 1f))
            }
            if (itvTappImage != null) {
                val customAnimator = ObjectAnimator.ofFloat(itvTappImage, "alpha", 1f, 0f)
                val fadeOut = AlphaAnimation(1f, 0f)
                fadeOut.duration = 500
                customAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {}

                    // When the icon fade ends, the icon is removed and the panel shown. Then the
                    // ping coroutine starts and a warning is logged with fresh data carrying the
                    // person ID.
                    override fun onAnimationEnd(animation: Animator) {
                        itvTappImage?.visibility = View.GONE
                        clErrorContent?.visibility = View.VISIBLE

                        val url = (webView.tag as? Tab)?.url

                        Log.v(
                            "WebViewClient", "Start ping for ShowErrorScreen",
                            logstashData.add("failingUrl", url)
                                .add("pingCheck", NetworkUtils.pingCheck.value)
                        )
                        CoroutineScope(Dispatchers.IO).launch {
                            ErrorPagePingCoroutine(webView, client).run()
                        }

                        val logstashData = LogstashData()
                        if (LoginManager.getInstance().isLoggedIn && !LoginManager.getInstance()
                                .getPersonID().isNullOrEmpty()
                        ) {
                            logstashData.setPersonId(LoginManager.getInstance().getPersonID()!!)
                        }

                        Log.w(
                            "WebViewClient",
                            "ShowErrorScreen",
                            logstashData.add("failingUrl", url)
                                .add("pingCheck", NetworkUtils.pingCheck.value)
                        )

                    }

                    override fun onAnimationCancel(animation: Animator) {}

                    override fun onAnimationRepeat(animation: Animator) {}
                })

                animators.add(customAnimator)
            }

            errorScreenAnimationSet!!.playTogether(animators)

            // The set is built every time but started only after a load error or while pingCheck
            // is false.
            if (errorWhileLoading || !NetworkUtils.pingCheck.value) {
                errorScreenAnimationSet!!.start()
            }
        }
    }

    /**
     * Stored resources are served only when caching is on both in settings and for this tab;
     * returning null lets the web view fetch the request normally.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val tab = view.tag as? Tab

        return if (SettingsManager.getINSTANCE(activity).isResourceCaching && tab != null && tab.isResourceCaching) {
            val url = request.url.toString()
            getResource(url)
        } else {
            null
        }
    }

    /**
     * Looked up by the full request URL and read from resources/webview/<id> under the app path.
     * The encoding falls back to UTF-8, and a missing entry or file gives null.
     */
    private fun getResource(url: String): WebResourceResponse? {
        val resource: WebviewResource? = ResourceManager.getINSTANCE().getResource(url)
        if (resource != null) {
            val inputStream = FileManager.getInputStream(
                (FileManager.getAppPath(SlitteApp.appContext) + "/resources/webview/" + resource.id)
            )
            if (inputStream != null) {
                return WebResourceResponse(
                    resource.mimeType, resource.encoding ?: "UTF-8",
                    inputStream
                )
            }
        }
        return null
    }

    /**
     * The size and padding come from dimension resources and the colour is white under the app
     * flag, the body text colour otherwise; any exception gives null.
     */
    private fun iconAsBitmap(_iconName: String, style: Iconify.FAIconStyle): Bitmap? {
        try {
            val res = activity.resources
            return FAIconManager.getInstance(activity.applicationContext).getBitmap(
                activity.applicationContext,
                _iconName,
                style,
                res.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_width),
                res.getDimensionPixelSize(R.dimen.tapp_icon_placeholder_height),
                if (SlitteApp.isChaynsApp) Color.WHITE else ColorManager.getINSTANCE().bodyText,
                false,
                res.getDimension(R.dimen.tapp_icon_canvas_padding).toInt()
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    fun setDisableErrorPage(disabled: Boolean) {
        // When set, showErrorScreen still hides the server panel but shows no offline panel.
        disableErrorPage = disabled
    }

    fun setDisableLongLoadTimeout(disabled: Boolean) {
        // Read only at page start, so a timeout that is already armed still runs.
        disableLongLoadTimeout = disabled
    }

    fun setDomReady() {
        // Lets onPageFinished go ahead even when no network is reported.
        isDomReady = true
    }

}
