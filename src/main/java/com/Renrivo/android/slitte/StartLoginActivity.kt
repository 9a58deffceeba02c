/*
 * Shows the start screen with the logo and a login button, and drives a separate
 * TobitLoginActivity that hosts the login web view until the user is logged in and SlitteActivity
 * is started. A tap on the button, or an OPEN_LOGIN_DIALOG extra handled in onResume, calls
 * createOrShowLoginDialog. That method first starts TobitLoginActivity if there is none. It then
 * checks the network, waits for the web view to load with a 10 second fallback, and finally blurs
 * this screen and shows the login dialog. The flags noInternet, wasButtonPrevented and
 * showNoNetworkRunnable are shared between these steps, and the static instance limits the
 * activity to one live copy. An OnStartSlitteActivityEvent from the EventBus fades the screen out
 * and starts SlitteActivity once login is forced and done.
 */
package com.Renrivo.android.slitte

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.transition.AutoTransition
import android.transition.Fade
import android.transition.Transition
import android.transition.TransitionManager
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.sdk.login.LoginTypes
import com.Renrivo.android.slitte.databinding.ActivityStartloginBinding
import com.Renrivo.android.slitte.events.OnStartSlitteActivityEvent
import com.Renrivo.android.slitte.hotcards.HotCardsWebSocketManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.ShareExtensionManager
import com.Renrivo.android.slitte.service.GreenPassService
import com.Renrivo.android.slitte.util.FirebaseUtil
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.widgets.ForegroundCheckTask
import com.squareup.otto.Subscribe
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import java.util.Locale

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StartLoginActivity : AppCompatActivity() {
    /**
     * Set by resetLogin when it runs while the activity is not resumed; onResume sees it and calls
     * resetLogin again.
     */
    private var resetLoginOnNextResume = false
    /**
     * True while the first fade-in of the login button is postponed because the activity was
     * opened with OPEN_LOGIN_DIALOG; onResume or checkNetworkConnected later fade the button in
     * and clear it.
     */
    private var wasButtonPrevented = false
    /**
     * Non-null only between registerWebViewLoadedCallbacks posting the 10 second fallback and
     * either that fallback running or the web view reporting a result; createOrShowLoginDialog
     * ignores calls while it is set.
     */
    private var showNoNetworkRunnable: Runnable? = null

    /**
     * Enabled from the start; the coroutine runs in lifecycleScope, so it is cancelled when the
     * activity is destroyed.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            lifecycleScope.launch {
                handleOnBackPressedAction(this@StartLoginActivity)
            }
        }
    }

    private lateinit var binding: ActivityStartloginBinding

    /**
     * These getters read through binding, so they may only be used after onCreate has assigned it.
     */
    val btnLogin get() = binding.btnLogin
    private val ivChaynsLogo get() = binding.ivChaynsLogo
    private val ivChaynsLogoBackground get() = binding.ivChaynsLogoBackground
    val blurView: BlurView get() = binding.blurView
    private val tvInfo get() = binding.tvInfo
    private val ivSmallWaitCursor get() = binding.ivSmallWaitCursor

    /**
     * Set by onTobitLoginActivityCreated; while false, createOrShowLoginDialog finishes an
     * existing TobitLoginActivity instead of using it.
     */
    private var isTobitLoginActivityCreated: Boolean = false
    private lateinit var smallWaitCursorAnimation: RotateAnimation

    /**
     * Set to true when the TobitLoginActivity start intent is sent, and back to false when the
     * registered instance is destroyed.
     */
    private var loginActivityCreated = false
    /**
     * Set by checkNetworkConnected when there is no connection; the next call that finds a network
     * reloads the web view and delays showing it by 2 seconds, then clears the flag.
     */
    private var noInternet = false
    /**
     * The same handler must be used for posting and for removeCallbacks, or the pending fallback
     * runnable would not be cancelled.
     */
    private val noNetworkHandler = Handler(Looper.getMainLooper())
    internal var doubleBackToExitPressedOnce = false
    /**
     * Filled only in the chayns-app branch of onCreate; otherwise it stays null and is passed as
     * null to every Log.i call.
     */
    private var logstashData: LogstashData? = null
    private lateinit var shareExtensionManager: ShareExtensionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // instances of StartLoginActivity are limited to one
        if (instance != null) {
            // The duplicate finishes before binding is set, and onDestroy only clears instance
            // when it points to this object, so the first activity stays registered.
            finish()
            return
        }
        instance = this

        // requestWindowFeature inside setFullscreenFlags must run before setContentView, so this
        // call has to stay above the inflate and set step.
        setFullscreenFlags()
        FirebaseUtil.enableCrashlytics(true)
        FirebaseUtil.enableMessaging(true)

        shareExtensionManager = ShareExtensionManager(this)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))

        binding = ActivityStartloginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        tvInfo.text = TextStrings.StartLogin.noNetwork
        btnLogin.text = TextStrings.General.login

        // One full turn about the view's own center every 1000 ms at constant speed, repeating
        // until cleared; showSmallWaitCursor starts it and hideSmallWaitCursor stops it.
        smallWaitCursorAnimation = RotateAnimation(
            0.0f, 360.0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 1000
            repeatCount = Animation.INFINITE
            interpolator = LinearInterpolator()
        }

        // The logo margin, the logo fade, the logging data and the foreground check are set up
        // only for the chayns app.
        if (SlitteApp.isChaynsApp()) {
            applyNavbarHeightAsMarginTopToChaynsLogo()

            // with CENTER_LOGO the CHAYNS logo is shown directly without the fade in effect
            if (intent?.hasExtra("CENTER_LOGO") == true) {
                ivChaynsLogoBackground.alpha = 1f
                ivChaynsLogo.alpha = 1f

            } else {
                // fade in CHAYNS logo
                ivChaynsLogoBackground.animate()?.alpha(1f)?.setDuration(500)
                ivChaynsLogo.animate()?.alpha(1f)?.setDuration(500)
            }

            logstashData = LogstashData().apply {
                setCustomText("LOGIN_DIALOG")
                add(
                    "Manufacturer",
                    Build.MANUFACTURER
                )
            }

            // check if the app is in foreground and start GreenPassService if this is the case
            CoroutineScope(Dispatchers.Default).launch {
                ForegroundCheckTask().executeTask(this@StartLoginActivity, object : Callback<Boolean> {
                    override fun callback(isForeground: Boolean) {
                        SlitteApp.setAppForeground(isForeground)
                        if (isForeground) {
                           val serviceIntent = Intent(this@StartLoginActivity, GreenPassService::class.java)
                           startService(serviceIntent)
                        }
                    }
                })
            }
        }
        
        // Lets onStartSlitteActivity receive events. A duplicate that returned early never
        // registers, but onDestroy still calls unregister for it inside a try/catch.
        EventBus.getInstance().register(this)
        // reset WebDialogWrapper values
        WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()

        // When OPEN_LOGIN_DIALOG is true, the button fade-in is postponed through
        // wasButtonPrevented and onResume opens the login dialog directly.
        var shouldDirectlyOpenLoginDialog = false
        intent?.extras?.apply {
            if (getBoolean("OPEN_LOGIN_DIALOG")) {
                shouldDirectlyOpenLoginDialog = true
            }
        }

        // fade in login button after a delay
        if(!shouldDirectlyOpenLoginDialog) {
            // After 1000 ms the button slides and fades in through fadeInLoginButton.
            Handler(Looper.getMainLooper()).postDelayed({
                fadeInLoginButton()
            }, 1000)
        } else {
            wasButtonPrevented = true
        }
        setupButtons()
        initBlurView()
    }

    override fun onResume() {
        Log.v(TAG, "onResume")
        super.onResume()

        // nothing to do if already logged in
        if (LoginManager.getInstance().isLoggedIn) {
            return
        }
        
        if (resetLoginOnNextResume) {
            resetLogin()
        }

        // Each resume while logged out finishes any open TobitLoginActivity and removes the blur,
        // so returning here leaves only the start screen visible.
        TobitLoginActivity.getInstance()?.finish()
        showBlurView(false)
        // On the first resume the extra is still present, so the button stays hidden; the block
        // below then removes the extra, and the next resume fades the button in.
        if (wasButtonPrevented) {
            var doNotFadeInButton = false
            intent?.extras?.apply {
                if (getBoolean("OPEN_LOGIN_DIALOG")) {
                    doNotFadeInButton = true
                }
            }
            if (!doNotFadeInButton) {
                wasButtonPrevented = false
                fadeInLoginButton()
            }
        }

        var shouldDirectlyOpenLoginDialog = false
        intent?.extras?.apply {
            if (getBoolean("OPEN_LOGIN_DIALOG")) {
                shouldDirectlyOpenLoginDialog = true
            }
        }

        if(shouldDirectlyOpenLoginDialog) {
            // On the first call no TobitLoginActivity exists yet, so this only starts it; the
            // dialog is shown when onTobitLoginActivityCreated calls back in.
            createOrShowLoginDialog()

            // remove OPEN_LOGIN_DIALOG from the intent extras so it isn't handled again
            intent?.extras?.apply {
                remove("OPEN_LOGIN_DIALOG")
                intent?.replaceExtras(this)
            }

            intent.extras?.apply {
                remove("OPEN_LOGIN_DIALOG")
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // onNewIntent does not change getIntent(), so the OPEN_LOGIN_DIALOG checks in onResume
        // keep reading the original intent, not this one.
        super.onNewIntent(intent)
        handleOnResumeAction(intent, intent?.action)
    }

    /**
     * Share actions go to ShareExtensionManager and the custom protocol action goes to
     * handleChaynsProtocol; a null intent or action, or any other action, is ignored.
     */
    private fun handleOnResumeAction(intent: Intent?, action: String?) {
        if (intent == null || action == null) {
            return
        }

        when (action) {
            Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE -> {
                shareExtensionManager.handleShareIntent(intent)
            }
            "INTENT_ACTION_CHAYNS_PROTOCOL" -> {
                handleChaynsProtocol(intent)
            }
        }
    }

    /**
     * handles the chayns protocol; the login authority carries a user token as query parameter accessToken
     * @param intent intent used to switch to StartloginActivity
     */
    private fun handleChaynsProtocol(intent: Intent) {
        val uri = intent.data ?: return
        // The authority is lowercased with Locale.ROOT, so an authority of LOGIN matches "login"
        // whatever the device language.
        val action = uri.authority?.lowercase(Locale.ROOT) ?: return
        when (action) {
            "login" -> handleLoginIntent(uri)

            else -> {
                // consume intent
                setIntent(null)
            }
        }
    }

    /**
     * @param uri of intent responsible for switching to StartloginActivity
     */
    private fun handleLoginIntent(uri: Uri) {
        // Without an accessToken parameter the method returns without consuming the intent.
        val token = uri.getQueryParameter("accessToken") ?: return
        LoginManager.getInstance().openTobitSession(LoginTypes.None, token)

        // consume intent
        setIntent(null)
    }

    override fun onStop() {
        Log.v(TAG, "onStop")
        super.onStop()
    }

    override fun onDestroy() {
        // Only the registered instance closes the login activity and clears the static reference;
        // a finished duplicate leaves them alone.
        if (instance === this) {
            TobitLoginActivity.getInstance()?.finish()
            loginActivityCreated = false
            instance = null
        }

        try {
            EventBus.getInstance().unregister(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        super.onDestroy()

        // Runs after super.onDestroy and matches the same reset done in onCreate.
        WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()
    }

    /**
     * Blurs the activity's content view with a radius of 1.5 and redraws automatically. The window
     * background clears each frame. The view only becomes visible through showBlurView.
     */
    private fun initBlurView() {
        val radius = 1.5f

        val decorView = window.decorView
        val rootView = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        val windowBackground = decorView.background

        blurView.setupWith(rootView)
            .setFrameClearDrawable(windowBackground)
            .setBlurAlgorithm(RenderScriptBlur(this))
            .setBlurRadius(radius)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(true)
    }

    /**
     * Slides the button between two dimension-based Y translations over 500 ms while opacity runs
     * through the keyframes 0.25, 1, 1. Opacity therefore reaches 1 at about 250 ms and holds
     * there.
     */
    private fun fadeInLoginButton() {
        val buttonAnimation =
            ObjectAnimator.ofFloat(
                btnLogin,
                "translationY",
                resources.getDimension(R.dimen.start_button_y_translation),
                resources.getDimension(R.dimen.end_button_y_translation)
            ).apply {
                duration = 500
                addListener(object : Animator.AnimatorListener {
                    // The listener makes the button visible only when the slide begins, so it does
                    // not appear at its final spot before moving.
                    override fun onAnimationStart(animation: Animator) {
                        btnLogin.alpha = 0f
                        btnLogin.visibility = View.VISIBLE
                    }

                    override fun onAnimationEnd(animation: Animator) {
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
            }
        val alphaAnimation =
            ObjectAnimator.ofFloat(
                btnLogin,
                "alpha",
                0.25f, 1f, 1f
            ).apply {
                duration = 500
            }

        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so both animators start together.
        runOnUiThread {
            buttonAnimation.start()
            alphaAnimation.start()
        }
    }

    override fun onPause() {
        Log.v(TAG, "onPause")
        super.onPause()
    }

    /**
     * Called from outside as well. When resumed, it hides the blur and spinner at once; otherwise
     * it defers that work to the next onResume through resetLoginOnNextResume.
     */
    fun resetLogin() {
        TobitLoginActivity.getInstance()?.finish()
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            showBlurView(false)
            hideSmallWaitCursor()
            resetLoginOnNextResume = false
        } else {
            resetLoginOnNextResume = true
        }
    }

    private fun applyNavbarHeightAsMarginTopToChaynsLogo() {
        // The top margin is navigation bar height plus offset. setMargins also forces left, right
        // and bottom to 0. hideTextInfo calls this again after re-anchoring the logo.
        val marginTop = SlitteApp.getNavigationBarHeight(this) + SlitteApp.getNavigationBarOffset(this)
        val params = ivChaynsLogo.layoutParams as ConstraintLayout.LayoutParams
        params.setMargins(0, marginTop, 0, 0)
        ivChaynsLogo.layoutParams = params
    }

    private fun setFullscreenFlags() {
        // Must run before setContentView, which is why onCreate calls this method first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)

        supportActionBar?.hide()
    }

    /**
     * Only makes the button visible, with no animation.
     */
    fun startButtonsAnimation() {
        btnLogin.visibility = View.VISIBLE
    }

    /**
     * Marks the login activity as created, then retries createOrShowLoginDialog, which now passes
     * the isTobitLoginActivityCreated check and reaches the web view branches.
     */
    fun onTobitLoginActivityCreated() {
        isTobitLoginActivityCreated = true
        createOrShowLoginDialog()
    }

    private fun setupButtons() {
        val drawable = ContextCompat.getDrawable(this, R.drawable.rounded_corner)
        // mutate() gives this drawable its own state, so the white filter does not tint other
        // users of the rounded_corner resource.
        drawable?.mutate()
        drawable?.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        btnLogin.background = drawable

        // change touch-area to make it more user-friendly
        val parent = btnLogin.parent as? View

        // Posting waits until the button has been laid out, so getHitRect returns real bounds.
        parent?.post {
            val r = Rect()
            btnLogin.getHitRect(r)
            // The bounds are raw pixels: a hit rect of (50,400)-(350,500) grows to
            // (-50,300)-(550,600), with 200 extra on the right.
            r.top -= 100
            r.left -= 100
            r.bottom += 100
            r.right += 200
            parent.touchDelegate = TouchDelegate(r, btnLogin)
        }

        btnLogin.setOnClickListener {
            Log.i(TAG, "Login Button clicked", logstashData)
            createOrShowLoginDialog()
        }
    }

    /**
     * Fades the info text in and moves the logo above flInfoWrapper and the button below it.
     */
    private fun showTextInfo() {
        tvInfo.animate().alpha(1f).setDuration(300).start()

        val set = ConstraintSet()
        set.clone(binding.clRoot)
        set.clear(R.id.ivChaynsLogo, ConstraintSet.TOP)
        set.clear(R.id.ivChaynsLogo, ConstraintSet.BOTTOM)
        set.connect(R.id.ivChaynsLogo, ConstraintSet.BOTTOM, R.id.flInfoWrapper, ConstraintSet.TOP)
        set.clear(R.id.btnLogin, ConstraintSet.TOP)
        set.connect(R.id.btnLogin, ConstraintSet.TOP, R.id.flInfoWrapper, ConstraintSet.BOTTOM)

        // delayed transition
        val transition = AutoTransition().apply {
            duration = 200
            interpolator = AccelerateDecelerateInterpolator()
        }
        // beginDelayedTransition must come before applyTo so the constraint change animates over
        // 200 ms instead of jumping.
        TransitionManager.beginDelayedTransition(binding.clRoot as ViewGroup, transition)

        // apply changes
        set.applyTo(binding.clRoot)
    }

    /**
     * Runs the callback at once and changes nothing unless the text is fully shown. At alpha 0.5
     * during a fade this is a no-op.
     */
    private fun hideTextInfo(onFinishCallback: (() -> Unit)? = null) {
        if (tvInfo.alpha != 1f) {
            onFinishCallback?.invoke()
            return
        }

        tvInfo.animate().alpha(0f).setDuration(300).start()

        val set = ConstraintSet()
        set.clone(binding.clRoot)
        set.clear(R.id.ivChaynsLogo, ConstraintSet.BOTTOM)
        // The logo is pinned to both parent top and bottom, which centers it vertically again, and
        // the button goes back under the logo with login_btn_margin_top.
        set.connect(R.id.ivChaynsLogo, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.connect(R.id.ivChaynsLogo, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
        set.clear(R.id.btnLogin, ConstraintSet.TOP)
        set.connect(R.id.btnLogin, ConstraintSet.TOP, R.id.ivChaynsLogo, ConstraintSet.BOTTOM, resources.getDimension(R.dimen.login_btn_margin_top).toInt())

        // delayed transition
        val transition = AutoTransition().apply {
            duration = 200
            interpolator = AccelerateDecelerateInterpolator()
            addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {
                }

                override fun onTransitionEnd(transition: Transition) {
                    // The callback runs only when the transition ends, not when it is cancelled.
                    onFinishCallback?.invoke()
                }

                override fun onTransitionCancel(transition: Transition) {
                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionResume(transition: Transition) {
                }
            })
        }
        TransitionManager.beginDelayedTransition(binding.clRoot as ViewGroup, transition)

        // apply changes
        set.applyTo(binding.clRoot as ConstraintLayout)

        applyNavbarHeightAsMarginTopToChaynsLogo()
    }

    /**
     * The checks run in this order: no login activity, pending web view wait, no network, login
     * activity not yet created, web view loading, web view failed, network just restored, and
     * finally show. Each failed check returns or starts a retry path.
     */
    private fun createOrShowLoginDialog() {
        // to open LoginDialog the TobitLoginActivity has to be created prior
        Log.i(
            TAG,
            "Create or Show LoginDialog",
            logstashData
        )

        // Loading of TobitLoginActivity didn't start yet
        val tobitLoginActivity = TobitLoginActivity.getInstance()
        if (tobitLoginActivity == null) {
            createLoginActivity()
            return

        // Loading of TobitLoginActivity already started
        } else {
            // showNoNetworkRunnable is only set while waiting for the webview to load
            // => a further call is ignored while the webview is still loading
            if (showNoNetworkRunnable != null) {
                return

            } else if (!checkNetworkConnected()) {
                // checkNetworkConnected has already set noInternet, cancelled the fallback and
                // faded in a postponed button before this runs.
                showTextInfo()
                // no connection, close TobitLoginActivity
                Log.i(
                    TAG,
                    "No Internet, finish TobitLoginActivity",
                    logstashData
                )
                tobitLoginActivity.finish()
                return

            // Network is available but TobitLoginActivity isn't created yet
            } else if (!isTobitLoginActivityCreated) {
                Log.i(
                    TAG,
                    "TobitLoginActivity is not yet created, finish TobitLoginActivity",
                    logstashData
                )
                tobitLoginActivity.finish()
                return
            }

            // The spinner stays until the web view reports or the 10 second fallback fires; a
            // successful report calls this method again.
            if (tobitLoginActivity.isWebviewLoading()) {
                Log.i(
                    TAG,
                    "Login-Dialog is still loading...",
                    logstashData
                )
                showSmallWaitCursor()
                registerWebViewLoadedCallbacks()

            // WebView cannot reach start page for whatever reason
            } else if (tobitLoginActivity.isWebviewUnableToLoad()) {
                Log.i(
                    TAG,
                    "Login-Dialog couldn't load for whatever reason. Recreate it and try again",
                    logstashData
                )

                createLoginActivity()

            } else if (noInternet) {
                Log.i(
                    TAG,
                    "No Internet, retry showLoginActivity after 2 seconds",
                    logstashData
                )
                showSmallWaitCursor()
                tobitLoginActivity.reloadWebview()

                // wait 2 seconds before showing the login dialog
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        tobitLoginActivity.showLoginActivity()
                    },
                    2000
                )
                noInternet = false

            } else {
                Log.i(
                    TAG,
                    "Internet available, showBlurView and showLoginActivity",
                    logstashData
                )
                // The screen behind is blurred before the login dialog is shown on top of it.
                showBlurView(true)
                tobitLoginActivity.showLoginActivity()
            }
        }
    }

    private fun showBlurView(show: Boolean) {
        runOnUiThread {
            if (show) {
                // Showing starts only from a hidden blur. It begins at alpha 0 and reaches 1 over
                // 300 ms.
                if (blurView.visibility != View.VISIBLE) {
                    blurView.apply {
                        alpha = 0f
                        visibility = View.VISIBLE
                        animate()
                            .alpha(1f)
                            .setDuration(300)
                            .setListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    this@StartLoginActivity.blurView.alpha = 1f
                                }
                            })
                            .start()
                    }
                }
                // fade out blurView if it's visible
            } else if (blurView.visibility == View.VISIBLE) {
                // Hiding also replaces a fade-in that is still running, because visibility is
                // already VISIBLE then; the view is set to GONE after 200 ms.
                blurView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            this@StartLoginActivity.blurView.visibility = View.GONE
                        }
                    })
                    .start()
            }
        }
    }

    /**
     * @return true if there is a valid network connection
     */
    private fun checkNetworkConnected(): Boolean {
        // Without a connection, this shows the info text, cancels any pending fallback and reveals
        // a postponed button so the user can try again.
        if (!StaticMethods.hasNetworkConnection(this)) {
            noInternet = true
            if (tvInfo.alpha != 1f) {
                showTextInfo()
            }
            showNoNetworkRunnable?.let {
                noNetworkHandler.removeCallbacks(it)
                showNoNetworkRunnable = null
            }
            if(wasButtonPrevented) {
                wasButtonPrevented = false
                fadeInLoginButton()
            }
            return false

        } else if (tvInfo.alpha != 0f) {
            hideTextInfo()
        }

        return true
    }

    private fun registerWebViewLoadedCallbacks() {
        // we get either a timeout or a webview loading result
        // in both cases we hide the small wait cursor
        val tobitLoginActivity = TobitLoginActivity.getInstance()
        // Whichever comes first wins. The fallback removes the web view callback, and the web view
        // callback cancels the fallback, so only one of them takes effect.
        showNoNetworkRunnable = Runnable {
            showNoNetworkRunnable = null
            tobitLoginActivity?.setWebviewLoadedCallback(null)
            hideSmallWaitCursor()
            showTextInfo()
        }

        // The caller has just checked that an instance exists; if getInstance returned null here,
        // the !! would throw.
        tobitLoginActivity!!.setWebviewLoadedCallback { success ->
            showNoNetworkRunnable?.let {
                noNetworkHandler.removeCallbacks(it)
            }
            showNoNetworkRunnable = null
            hideSmallWaitCursor()
            // The result is nullable, and null is treated as failure, so the info text is shown.
            if (success == true) {
                hideTextInfo()
                createOrShowLoginDialog()
            } else {
                showTextInfo()
            }
        }

        showNoNetworkRunnable?.let { runnable ->
            noNetworkHandler.postDelayed(runnable, 10 * 1000.toLong())
        }
    }

    /**
     * Creates a new Intent of class TobitLoginActivity
     */
    private fun createLoginActivity() {
        Log.i(
            TAG,
            "Create TobitLoginActivity",
            logstashData
        )

        //finish opened TobitLoginActivity instance
        TobitLoginActivity.getInstance()?.let {
            // An existing instance is finished first, so only one login activity is in use.
            if (it is Activity) it.finish()
        }

        Handler(Looper.getMainLooper()).postDelayed(
            {
                // If getInstance still returns an instance after the 200 ms delay, no new activity
                // is started.
                if (TobitLoginActivity.getInstance() != null) {
                    return@postDelayed
                }

                loginActivityCreated = true
                val intent = Intent(this, TobitLoginActivity::class.java).apply {
                    putExtra("INTENT_EXTRA_SHOW_DIALOG", true)
                    // Assigning flags replaces any earlier value, so the result is CLEAR_TOP
                    // combined with the NEW_TASK added next.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            },
            200
        )
    }

    fun showSmallWaitCursor() {
        // Calling this while the spinner is visible does nothing, so the rotation is never
        // restarted mid-turn.
        if (ivSmallWaitCursor.visibility == View.VISIBLE) {
            return
        }

        // delayed Transition
        val transition = Fade(Fade.IN).apply {
            duration = 300
            addTarget(ivSmallWaitCursor)
        }
        // The fade only targets the spinner, and it is begun before the visibility change it
        // animates.
        TransitionManager.beginDelayedTransition(ivSmallWaitCursor.parent as ViewGroup, transition)

        ivSmallWaitCursor.visibility = View.VISIBLE
        ivSmallWaitCursor.startAnimation(smallWaitCursorAnimation)
    }

    /**
     * fades out blurView and login button, then starts SlitteActivity
     */
    private  fun startSlitteActivityWithTransition() {
        // Each suspendCoroutine waits for one animation's end. The steps run in order: blur out
        // over 200 ms, spinner hidden, button out over 300 ms, then start. The scope is not tied
        // to this activity's lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            suspendCoroutine<Unit> { continuation ->
                blurView.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            continuation.resume(Unit)
                        }
                    })
                    .start()
            }
            hideSmallWaitCursor()

            // hide login button
            suspendCoroutine<Unit> { continuation ->
                btnLogin.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            continuation.resume(Unit)
                        }
                    })
                    .start()
            }

            startSlitteActivity()
        }
    }

    @JvmOverloads
    fun hideSmallWaitCursor(withAnimation: Boolean = false) {
        if (ivSmallWaitCursor.visibility == View.GONE) {
            return
        }

        // delayed Transition
        val transition = Fade(Fade.OUT).apply {
            duration = 300
            addTarget(ivSmallWaitCursor)
        }
        if (withAnimation) {
            TransitionManager.beginDelayedTransition(ivSmallWaitCursor.parent as? ViewGroup, transition)
            // With animation the spinner keeps turning during the 300 ms fade, and its rotation is
            // cleared only after that.
            ivSmallWaitCursor.postDelayed({
                ivSmallWaitCursor.clearAnimation()
            }, 300)
        } else {
            ivSmallWaitCursor.clearAnimation()
        }

        ivSmallWaitCursor.visibility = View.GONE
    }

    /**
     * starts SlitteActivity or updates its bottom navigation if it is already started,
     * then checks hot cards and starts the hot cards websocket connection
     */
    private fun startSlitteActivity() {
        runOnUiThread {
            // SlitteActivity counts as running only at STARTED or later; then only its bottom
            // navigation is refreshed.
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                SlitteActivity.getInstance()?.setBottomNavigationItemsV2()
            } else {
                val intent = Intent(this, SlitteActivity::class.java).apply {
                    putExtra("INTENT_ACTION_RELOAD_TAPP", true)
                    putExtra("CENTER_LOGO", true)
                }
                startActivity(intent)
                // Both this activity and the login activity turn off window transitions, so the
                // switch shows no system animation.
                overridePendingTransition(0, 0)
                TobitLoginActivity.getInstance()?.overridePendingTransition(0, 0)
            }

            // The hot-cards check and the websocket start run 2000 ms later, in both branches.
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    SlitteActivity.getInstance()?.checkHotCards()
                    HotCardsWebSocketManager.getInstance().startWebSocketConnection()
                },
                2000
            )
        }
    }

    // if user is logged in but we are still on StartLoginActivity
    // => we want to immediately switch to SlitteActivity and not wait for user interaction
    @Subscribe
    fun onStartSlitteActivity(event: OnStartSlitteActivityEvent?) {
        // This only logs an error; it does not stop the code below.
        if (SlitteApp.isChaynsApp() && !LoginManager.getInstance().isLoggedIn) {
            Log.e(TAG, "OnStartSlitteActivityEvent called without login")
        }
        // The switch happens only when forced login is enabled and the user is logged in;
        // otherwise the event changes nothing.
        if (SettingsManager.getINSTANCE(this).isForceLogin) {
            if (LoginManager.getInstance().isLoggedIn) {
                startSlitteActivityWithTransition()
            }
        }
    }

    companion object {
        /**
         * TAG is the fully qualified class name.
         */
        val TAG: String = StartLoginActivity::class.java.name
        private const val LOGIN_DIALOG_TIMEOUT = 10000
        /**
         * The reference can be read from outside but is set only here: in onCreate, and cleared in
         * onDestroy.
         */
        var instance: StartLoginActivity? = null
            private set
    }
}
