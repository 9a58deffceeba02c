/*
 * Hosts one web page in a NewURLFragment, built from the Tab described by the launching Intent,
 * and themes the window, action bar, status bar and navigation bar around it. onCreate binds the
 * layout views, paints the container background, reads the Intent through handleIntent and then
 * adds the fragment; if there is no Intent or no Tab, the activity finishes. onActivityResult
 * sends results from other screens (internal URL close, speech input, QR capture, Google Pay) to
 * the fragment's web view. The BLE methods share one lazily created BleManager, and the last BLE
 * server callback is kept so onStop and onResume can switch the server off and back on.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.loadWaitCursor
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.scanner.views.CameraPreview
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactoryMyChaynsExtension
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentData
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.File
import kotlin.math.roundToInt

class WebActivity : BaseFragmentWebActivity() {
    /**
     * Facebook permissions kept by setFBPermissions and forwarded to the current web view.
     */
    private var permissions: ArrayList<String>? = null

    companion object {
        val TAG = WebActivity::class.java.name
        const val INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP"
        const val INTENT_EXTRA_CHAYNS = "INTENT_EXTRA_CHAYNS"
        const val INTENT_EXTRA_ICON = "INTENT_EXTRA_ICON"
        const val INTENT_EXTRA_SEND_AUTH = "INTENT_EXTRA_SEND_AUTH"
        const val INTENT_EXTRA_BOTTOM_MARGIN = "INTENT_EXTRA_BOTTOM_MARGIN"
        /**
         * Set in onCreate and cleared in onDestroy, so other classes can reach the live activity;
         * it is null while none exists.
         */
        var instance: WebActivity? = null
            private set
    }

    private var rlRoot: RelativeLayout? = null
    private var bleManager: BleManager? = null
    /**
     * Last callback given to bleServer. While it is non-null, onStop turns the server off and
     * onResume turns it back on with this same callback.
     */
    private var bleServerCallback: ((Any) -> Unit)? = null

    /**
     * Enabled from the start, so it handles every back press. While a web dialog is open, the
     * press is posted as an event for the dialog to handle; otherwise the activity finishes with a
     * slide-out animation.
     */
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
                EventBus.getInstance().post(OnBackPressedEvent())
            } else {
                this@WebActivity.finish()
                this@WebActivity.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
            }
        }
    }

    //region Activity Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // The content view must be set before any findViewById below. rlRoot in particular must be
        // bound before handleIntent, which may change its bottom margin.
        setContentView(R.layout.base_activity)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        instance = this
        rlRoot = findViewById(R.id.rlRoot)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        rlIncognitoWaitCursor = findViewById(R.id.rlIncognitoWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        // close without animation on outside click
        findViewById<View>(android.R.id.content).setOnClickListener { exit(false) }
        setContainerBackground()
        initAndroid5()
        if (intent == null) {
            exit(true)
            return
        }
        // Starts empty; createFragment fills it with the Tab parcel.
        val args = Bundle()
        val tab = handleIntent(intent)
        if (tab == null) {
            exit(true)
            return
        }
        createFragment(args, tab)

        loadWaitCursor(this, pbSlitteActivity)

        // handle status bar, supportActionBar and navigation bar colors based on the location's color mode or the dark mode setting
        SlitteActivity.getInstance()?.let {
            when (it.locationColorMode) {
                ColorManager.MODE.DARK -> {
                    handleSupportActionBar(true)
                    handleStatusBar(true)
                    setNavigationBarColor()
                }
                else -> {
                    val isDarkModeOn = SlitteApp.isDarkModeOn(this)
                    handleSupportActionBar(isDarkModeOn)
                    handleStatusBar(isDarkModeOn)
                    setNavigationBarColor()
                }
            }
        } ?: let {
            val isDarkModeOn = SlitteApp.isDarkModeOn(this)
            handleSupportActionBar(isDarkModeOn)
            handleStatusBar(isDarkModeOn)
            setNavigationBarColor()
        }
    }

    private fun initAndroid5() {
        // Below API 23 the status bar is made translucent, so the container is padded down by the
        // status bar plus action bar height. For example, 63 px of status bar plus a resolved
        // actionBarSize of 147 px gives 210 px of top padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // translucent status bar: pad the fragment container below status bar and action bar
            val container = findViewById<LinearLayout>(R.id.llFragmentContainer)
            var height = SlitteApp.getStatusBarHeightNew(this)

            val outValue = TypedValue()
            val win = this.window

            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            win.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

            // If the theme does not resolve actionBarSize, only the status bar height is used.
            if (theme.resolveAttribute(android.R.attr.actionBarSize, outValue, true)) {
                height += TypedValue.complexToDimensionPixelSize(outValue.data, this.resources.displayMetrics)
            }

            container?.setPadding(0, height, 0, 0)
        }
    }

    private fun createFragment(args: Bundle, tab: Tab) {
        // Set before parcelling so the fragment receives the flag inside its arguments.
        tab.loadOnFirstShow = true
        args.putParcelable("TAB_ARGS_PARCEL", tab)
        // getAppContext() is asserted non-null; a null context throws here.
        urlFragment = Fragment.instantiate(SlitteApp.getAppContext()!!, NewURLFragment::class.java.name, args) as NewURLFragment
        val ft = supportFragmentManager.beginTransaction()
        ft.add(R.id.llFragmentContainer, urlFragment!!).commit()
    }

    /**
     * Repeats the bar theming from onCreate, without the navigation bar step, and then lets the
     * fragment reload its own color mode.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        SlitteActivity.getInstance()?.let {
            when (it.locationColorMode) {
                ColorManager.MODE.DARK -> {
                    handleSupportActionBar(true)
                    handleStatusBar(true)
                }
                else -> {
                    val isDarkModeOn = SlitteApp.isDarkModeOn(this)
                    handleSupportActionBar(isDarkModeOn)
                    handleStatusBar(isDarkModeOn)
                }
            }
        } ?: let {
            val isDarkModeOn = SlitteApp.isDarkModeOn(this)
            handleSupportActionBar(isDarkModeOn)
            handleStatusBar(isDarkModeOn)
        }
        urlFragment?.reloadColormode(this)
    }

    /**
     * With no action bar this does nothing. When isChaynsApp() is false, only the toolbar color
     * from ColorManager is applied and the method returns, so the title and arrow styling below
     * run only when isChaynsApp() is true.
     */
    private fun handleSupportActionBar(isDarkModeOn: Boolean) {
        if (supportActionBar == null) return
        if (!SlitteApp.isChaynsApp()) {
            @Suppress("DEPRECATION")
            supportActionBar?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().toolbar))
            return
        } else {
            if (isDarkModeOn) {
                @Suppress("DEPRECATION")
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)))
            } else {
                @Suppress("DEPRECATION")
                supportActionBar?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)))
            }
        }
        // set top left back button color and title text
        val backButtonSpannable: Spannable
        val arrowIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        // The current title is restyled in place rather than replaced, so a title set earlier by
        // handleIntent keeps its text.
        val previousActionBarTitle = supportActionBar?.title ?: ""
        backButtonSpannable = SpannableString(previousActionBarTitle)
        if (SlitteApp.isChaynsApp() && !isDarkModeOn) {
            backButtonSpannable.setSpan(
                ForegroundColorSpan(SlitteApp.getDefaultColorSchemeColor()),
                0,
                backButtonSpannable.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            arrowIcon?.setColorFilter(SlitteApp.getDefaultColorSchemeColor(), PorterDuff.Mode.SRC_ATOP)
        } else if (SlitteApp.isChaynsApp() && isDarkModeOn) {
            backButtonSpannable.setSpan(
                ForegroundColorSpan(Color.WHITE),
                0,
                backButtonSpannable.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            arrowIcon?.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        } else {
            backButtonSpannable.setSpan(
                ForegroundColorSpan(ColorManager.getINSTANCE().menuActiveIcon),
                0,
                backButtonSpannable.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            arrowIcon?.setColorFilter(ColorManager.getINSTANCE().menuActiveIcon, PorterDuff.Mode.SRC_ATOP)
        }
        // 28 with dip=true means 28 density-independent pixels; this span and the typeface span
        // cover the whole title.
        backButtonSpannable.setSpan(AbsoluteSizeSpan(28, true), 0, backButtonSpannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        backButtonSpannable.setSpan(TypefaceSpan("sans-serif"), 0, backButtonSpannable.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        supportActionBar!!.setHomeAsUpIndicator(arrowIcon)
        supportActionBar!!.title = backButtonSpannable
    }

    /**
     * When isChaynsApp() is true, fixed light or dark colors are used; otherwise the ColorManager
     * toolbar color. The status bar text color follows isDarkMode in every case.
     */
    private fun handleStatusBar(isDarkMode: Boolean) {
        if (SlitteApp.isChaynsApp() && !isDarkMode) {
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode))
        } else if (SlitteApp.isChaynsApp() && isDarkMode) {
            SlitteApp.setStatusBarColor(this, ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode))
        } else {
            SlitteApp.setStatusBarColor(this, ColorManager.getINSTANCE().toolbar)
        }
        SlitteApp.setStatusBarTextColor(this, isDarkMode)
    }

    override fun onNewIntent(intent: Intent) {
        Log.v(TAG, "onNewIntent")
        super.onNewIntent(intent)
        // Only the side effects of handleIntent (title, bottom margin) apply here; the returned
        // Tab is not used to rebuild the fragment.
        this.handleIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(
            TAG,
            "onActivityResult",
            LogData().add("resultCode", resultCode).add("requestCode", requestCode)
        )
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT -> {
                // Without result data the web view is not notified at all.
                if (null == data) return
                val result = data.extras?.getString("BUNDLE_RESULT_OBJECT")
                urlFragment?.getWebView()?.closeInternalFired(result)
            }

            // The results are read as RecognizerIntent.EXTRA_RESULTS. On a non-OK result or
            // missing data, the web view still gets a callback with null, so the page is always
            // answered.
            684 -> if (RESULT_OK == resultCode && data != null) {
                val result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                urlFragment?.getWebView()?.fireSpeechToTextCallback(result)
            } else {
                urlFragment?.getWebView()?.fireSpeechToTextCallback(null)
            }

            CameraPreview.requestImageCapture -> {
                // The fragment is asserted non-null here; only a missing web view ends this branch
                // early.
                if (urlFragment!!.getWebView() == null) return
                var qrCodeResult: String? = null
                val extras = data?.extras
                // The QR result stays null when the returning Intent has no extras, and it is
                // forwarded anyway.
                if (extras != null) qrCodeResult = extras.getString(CameraPreview.intentQrCodeResult)
                urlFragment!!.getWebView()!!.fireQRCodeResult(qrCodeResult, null)
            }

            31245 -> {
                val webView = urlFragment?.getWebView()?.chaynsWebView
                if (webView != null) {
                    // The result is delivered only if the page registered a Google Pay callback.
                    // OK passes the PaymentData read from the Intent; cancel and AutoResolveHelper
                    // errors pass null; any other result code is ignored.
                    if (webView.hasCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST)) {
                        when (resultCode) {
                            Activity.RESULT_OK -> {
                                val paymentData = PaymentData.getFromIntent(data!!)
                                webView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(paymentData)
                            }
                            Activity.RESULT_CANCELED, AutoResolveHelper.RESULT_ERROR -> {
                                webView.getCallback(ChaynsWebViewCallback.GOOGLEPAY_PAYMENT_REQUEST).callback(null as PaymentData?)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        if (SlitteApp.isChaynsApp()) {
            // The window background is set before super.onStart, so it is in place when the
            // activity becomes visible.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } else {
            window?.setBackgroundDrawable(ColorDrawable(ColorManager.getINSTANCE().tappBackground))
        }
        super.onStart()
    }

    override fun onStop() {
        // Turns the BLE server off while the activity is stopped. The stored callback is passed
        // back, so bleServerCallback stays set for onResume.
        if (SlitteApp.isChaynsApp() && bleServerCallback != null) {
            bleServer(false, bleServerCallback)
        }
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        if (SlitteApp.isChaynsApp() && bleServerCallback != null) {
            bleServer(true, bleServerCallback)
        }
    }

    /**
     * Restores the main activity's toolbar background, stops a running BLE beacon search (a
     * failure is only logged) and resets web dialogs before the base class tears down.
     */
    override fun onDestroy() {
        SlitteActivity.getInstance()?.setToolbarBackgroundColor(false, true, SlitteActivity.getInstance())
        if (ChaynsBluetoothFactoryMyChaynsExtension.getInstance().isBleSearchStarted) {
            try {
                ChaynsBluetoothFactoryMyChaynsExtension.getInstance().stopBleBeaconSearch(this)
            } catch (e: Exception) {
                Log.w(TAG, e, "stopBlePersonSearch failed")
            }
        }
        WebDialogWrapper.getInstance()?.resetWebDialogs()
        // The reference is cleared only if it still points to this activity, so a newer instance
        // created in the meantime is not cleared.
        if (instance === this) instance = null
        super.onDestroy()
    }
    //endregion

    private fun exit(withAnimation: Boolean) {

        this.finish()

        // With animation, the system's default exit transition is left unchanged.
        if (!withAnimation) this.overridePendingTransition(R.anim.no_anim, R.anim.no_anim) // no transition
    }

    /**
     * Versuche die Infos aus dem Intent zu holen und anwenden, z.b. setzte der Titel Text (actionbar)
     */
    private fun handleIntent(intent: Intent): Tab? {
        // Later extras take precedence. INTENT_EXTRA_URL_EXTERN replaces any Tab from
        // INTENT_EXTRA_TAPP, and INTENT_EXTRA_TITLE overrides a SubTapp's button text. If neither
        // extra is present, null is returned and onCreate finishes the activity.
        var tab: Tab? = null
        Log.v(TAG, "handleIntent")
        if (intent.hasExtra(INTENT_EXTRA_TAPP)) {
            tab = intent.getParcelableExtra(INTENT_EXTRA_TAPP)
            if (tab is SubTapp) {
                if (tab.buttonText != null) supportActionBar?.title = tab.buttonText
            }
        }
        if (intent.hasExtra("INTENT_EXTRA_TITLE")) supportActionBar?.title = intent.getStringExtra("INTENT_EXTRA_TITLE")
        if (intent.hasExtra("INTENT_EXTRA_URL_EXTERN")) {
            tab = Tab()
            tab.url = intent.getStringExtra("INTENT_EXTRA_URL_EXTERN")
        }
        // The icon extra is applied only once a Tab exists, so it is ignored when the Intent
        // describes no page.
        if (tab != null && intent.hasExtra(INTENT_EXTRA_ICON)) tab.icon = intent.getStringExtra(INTENT_EXTRA_ICON)

        // The margin is added only when the extra is present and true. It lifts the root layout by
        // the bottom navigation height, and requestLayout applies the new params.
        if (intent.hasExtra(INTENT_EXTRA_BOTTOM_MARGIN) && intent.getBooleanExtra(INTENT_EXTRA_BOTTOM_MARGIN, false)) {
            val layoutParams = rlRoot?.layoutParams as? RelativeLayout.LayoutParams
            layoutParams?.bottomMargin = resources.getDimension(R.dimen.bottom_navigation_height).toInt()
            rlRoot?.requestLayout()
        }
        return tab
    }

    /**
     * The Tab is stored as the web view's tag; it is null if there is no fragment or web view, or
     * if the tag is not a Tab.
     */
    protected val tab: Tab?
        get() = urlFragment?.getWebView()?.getTag() as? Tab

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionItemSelected")
        if (item.itemId == android.R.id.home) {
            // Finishes without the slide-out animation used for the back press, and still passes
            // the item to the superclass.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    fun setFBPermissions(permissions: ArrayList<String>?) {
        this.permissions = permissions
        val webView = urlFragment?.getWebView()?.chaynsWebView
        webView?.setFBPermissions(this.permissions)
    }

    /**
     * Doubles the factor while both halved sides stay above the request. For example, 2000×1000
     * requested at 250 wide and 500 high: halves are 1000 and 500, so 1000>500 and 500>250 give 2,
     * then 500>500 fails, so 2 is returned.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize > reqHeight
                && halfWidth / inSampleSize > reqWidth
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    private fun decodeSampledBitmap(file: String,
                                    reqWidth: Int, reqHeight: Int): Bitmap {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, only outWidth and outHeight are filled, which the size
        // calculation needs; no pixels are allocated.
        BitmapFactory.decodeFile(file, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(file, options)
    }

    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        val newColor: Int
        // Only alpha is scaled; RGB is kept. For example, alpha 255 with ratio 0.5 gives 127.5,
        // rounded to 128.
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        newColor = Color.argb(alpha, r, g, b)
        return newColor
    }

    private fun setContainerBackground() {
        val ivContainerBg = findViewById<ImageView>(R.id.ivContainerBg)
        val vContainerOverlay = findViewById<View>(R.id.vContainerOverlay)
        // When isChaynsApp() is true, only the overlay gets a fixed light or dark color. Otherwise
        // the location design decides between a solid root color and a stored background image,
        // and then the overlay tint is set.
        if (SlitteApp.isChaynsApp()) {
            if (!SlitteApp.isDarkModeOn(this)) {
                vContainerOverlay.setBackgroundColor(Color.parseColor("#F9F9F9"))
            } else {
                vContainerOverlay.setBackgroundColor(Color.parseColor("#1E1E1E"))
            }
        } else {

            val location = SettingsManager.getINSTANCE(this).locationSettings
            val themeMode = SettingsManager.getINSTANCE(this).themeMode
            // A missing backgroundColor yields 0, which is the signal to try the background image
            // instead.
            val color = if (location?.design?.backgroundColor != null) Color.parseColor(location.design.backgroundColor) else 0
            // A canvasOpacity that is missing, zero or negative becomes 0, so the overlay is then
            // fully transparent.
            val opacity = if ((location?.design?.canvasOpacity ?: 0f) > 0) (location?.design?.canvasOpacity ?: 0f) else 0f

            if (color != 0) {
                this.runOnUiThread {
                    // The image is cleared so the solid color on rlRoot is not covered.
                    ivContainerBg?.setImageDrawable(null)
                    rlRoot?.setBackgroundColor(color)
                }
            } else {
                val backImg = File(
                    FileManager.getImagePath(
                        SlitteApp.getAppContext(),
                        FileManager.eImageTypes.BackgroundImage,
                        "app_background.png"
                    )
                )

                if (backImg.exists()) {

                    val bmOptions = BitmapFactory.Options()
                    bmOptions.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(backImg.path, bmOptions)
                    val photoW = bmOptions.outWidth
                    val photoH = bmOptions.outHeight

                    // The image's own bounds are passed as the requested size, so
                    // calculateInSampleSize returns 1 and the image is decoded at full size.
                    val decodedScaled = decodeSampledBitmap(backImg.absolutePath, photoW, photoH)

                    this.runOnUiThread {
                        val background = BitmapDrawable(resources, decodedScaled)
                        ivContainerBg?.setImageDrawable(background)
                    }
                }
            }

            var bgColor = Color.parseColor("#FFF9F9F9")
            // In DARK theme mode the overlay is tinted with the toolbar color; in any other mode
            // the fixed light color is kept.
            if (themeMode == ColorManager.MODE.DARK) {
                bgColor = ColorManager.getINSTANCE().toolbar
            }

            this.runOnUiThread {
                vContainerOverlay.setBackgroundColor(
                    getColorWithAlpha(bgColor, if (opacity >= 0f) opacity else 1f)
                )
            }

        }
    }

    /**
     * A null callback keeps the previously stored one. If none was ever stored, the call does
     * nothing and no BleManager is created.
     */
    fun bleServer(enabled: Boolean, callback: ((Any) -> Unit)?) {
        if (callback != null) {
            bleServerCallback = callback
        }
        if (bleServerCallback != null) {
            if (bleManager == null) {
                bleManager = BleManager(this)
            }
            bleManager?.let {
                // The stored Kotlin function is wrapped in a Callback each time, since BleManager
                // takes that type.
                it.bleServer(enabled, bleServerCallback?.let { f -> Callback<Any>(f) })
            }
        }
    }

    /**
     * BleManager is created on first use and then shared with the other BLE methods of this
     * activity.
     */
    fun bleWifiScan(setupKey: String?, callback: Callback<Any>?) {
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        bleManager?.bleWifiScan(setupKey, callback)
    }

    fun bleConnectWifi(
        setupKey: String?,
        ssid: String?,
        security: Int,
        key: String?,
        username: String?,
        password: String?,
        callback: ((BleWifiConnectCall.BleConnectWifiCallResponse) -> Unit)?
    ) {
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        // The security value and credentials are passed through unchanged; a null callback reaches
        // BleManager as null.
        bleManager?.bleConnectWifi(setupKey, ssid, security, key, username, password, callback?.let { Callback<BleWifiConnectCall.BleConnectWifiCallResponse>(it) })
    }

    fun bleSetLanConfig(
        setupKey: String?,
        activeDhcp: Boolean,
        ipAddress: String?,
        defaultGateway: String?,
        dnsServer: String?,
        subnetMask: String?,
        callback: ((SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse) -> Unit)?
    ) {
        if (bleManager == null) {
            bleManager = BleManager(this)
        }
        // Uses the same lazily created BleManager as the other BLE calls; the lambda, if given, is
        // wrapped in a Callback.
        bleManager?.let { it.bleSetLanConfig(setupKey, activeDhcp, ipAddress, defaultGateway, dnsServer, subnetMask, callback?.let { f -> Callback(f) }) }
    }

    // sets the navigation bar's color according to the app's current theme mode
    private fun setNavigationBarColor() {
        // for No dark mode
        if (!SlitteApp.isDarkModeOn(this)) {
            // A missing SlitteActivity or open location fragment gives a null colorMode, which
            // counts as not DARK, so the light navigation bar is used.
            val colorMode = SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode
            if (colorMode != ColorManager.MODE.DARK) {
                SlitteApp.setNavigationBarColor(this, false)
                return
            }
        }
        // for dark mode
        SlitteApp.setNavigationBarColor(this, true)
    }
}
