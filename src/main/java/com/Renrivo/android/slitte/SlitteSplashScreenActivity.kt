/*
 * Routes each launch of the app to its next screen and shows a timed splash image when there is
 * one. Push extras are handled first. Only when a system WebView package exists does the code go
 * on: a password-reset link or a pay-by-app QR intent each opens its own screen and stops onCreate
 * early. Otherwise the splash bitmaps are decoded on an IO thread and animated on the main thread,
 * and the end of that animation calls startSlitteActivity. startSlitteActivity chooses the target
 * from stored preferences, copies the launch intent's action, URI and selected extras onto it, and
 * finishes this activity, while setAuthorityPreference and checkQueryParams leave parts of
 * deep-link URIs in Preferences.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.Toast

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.webkit.WebViewCompat

import com.Renrivo.android.helpers.BadgeUtils
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.setupAppCenterSdk
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.AppStartAudioService
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.renrivo.javaLogger.Log

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.io.File
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Launch screen holding the rotation observer for onDestroy and optional dialog arguments that are
 * forwarded to the next screen.
 */
class SlitteSplashScreenActivity : Activity() {

    /**
     * Assigned only after the password-reset check passes, so it stays null when onCreate returns
     * there or finds no WebView; onDestroy unregisters it only when it is non-null.
     */
    private var rotationObserver: ContentObserver? = null
    /**
     * Not assigned in this class; startSlitteActivity attaches it as the "dialog" extra only when
     * a caller has set it before that call.
     */
    var dialogArgs: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.v(TAG, "onCreate")
        // The androidx splash screen must be installed before super.onCreate so it can take over
        // the starting window.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Window features have to be requested before any content view is set, which happens later
        // in the splash branch.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // This runs before the WebView check, so a push intent with extraFrom set to true is
        // processed even when the app then exits for lack of a WebView.
        if (intent != null && intent.hasExtra(PushManager.extraFrom) && intent.getBooleanExtra(
                PushManager.extraFrom, false)
        ) {
            PushManager.executePush(intent)
        }

        val context = SlitteApp.getAppContext()

        // getCurrentWebViewPackage gives null when no WebView provider is available; that case
        // goes to the else branch, which ends the process. Inside this branch, passwordResetLink
        // and startPayByAppActivity each return true after starting their own screen, and that
        // stops onCreate before any splash or bookkeeping work.
        if (context != null && WebViewCompat.getCurrentWebViewPackage(context) != null) {
            //password reset
            if (passwordResetLink()) return

            //reset badge number
            BadgeUtils.clearBadge(context)

            //rotation sensor
            rotationObserver = registerRotationSensor(this)

            // pay by app for merchants
            if (startPayByAppActivity()) return

            // The splash UI is built only when isChaynsApp is false; otherwise the next activity
            // is started near the end of onCreate, after the preference bookkeeping.
            if (!SlitteApp.isChaynsApp) {
                // When the app is already running, the splash layout and the animation are
                // skipped, and the chaynsSite bundle from the launch extras is passed on.
                // startSlitteActivity opens that bundle after a delay.
                val alreadyStarted = SlitteApp.isAppFromBackground

                //if app already running -> start activity and return
                if (alreadyStarted) {
                    startSlitteActivity(
                        false,
                        getIntent()?.extras?.getBundle("chaynsSite"))
                    // Returning here also skips the start counter, the sound and the shortcut
                    // steps below, so those steps run only when no earlier instance is running.
                    return
                }

                // The content draws edge to edge and the system bars are hidden. A swipe brings
                // the bars back only for a short time, so the splash image can fill the whole
                // screen.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                val windowInsetsController =
                    WindowInsetsControllerCompat(window, window.decorView)
                windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
                windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

                // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations, so the
                // image can also cover the area behind the bars.
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                )

                //layout with the splash image views
                setContentView(R.layout.startscreen)
                val ivSplashImage = findViewById<ImageView>(R.id.ivSplashImage)
                val ivSplashBrandingImage = findViewById<ImageView>(R.id.ivSplashBrandingImage)

                if (!SlitteApp.isChaynsApp) {
                    // Both the decoding and onNext run on IO threads. For that reason every view
                    // change below is launched as a coroutine on Dispatchers.Main, because views
                    // may only be touched on the main thread.
                    loadSplashScreen().subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                        .subscribe(object : Observer<SplashBitmaps> {
                            override fun onSubscribe(d: Disposable) {}
                            override fun onError(e: Throwable) {}
                            override fun onComplete() {}
                            override fun onNext(result: SplashBitmaps) {
                                //display no image, start main activity immediately;
                                if (result.branding == null && result.splashScreen == null) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        startSlitteActivity(true, null)
                                    }
                                    return
                                }
                                // hasSplash is true when either bitmap exists. ivSplashImage is
                                // made visible here only in the case of branding without a splash
                                // image, and the animation below always runs on ivSplashImage.
                                var hasSplash: Boolean = if (result.branding != null) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        ivSplashBrandingImage.setImageBitmap(result.branding)
                                    }
                                    if (result.splashScreen == null) {
                                        CoroutineScope(Dispatchers.Main).launch {
                                            ivSplashImage.visibility = View.VISIBLE
                                        }
                                    }
                                    true
                                } else {
                                    false
                                }

                                var animationScaleStartX = 0.36f
                                var animationScaleStartY = 0.36f

                                if (result.splashScreen != null) {
                                    CoroutineScope(Dispatchers.Main).launch {
                                        ivSplashImage.setImageBitmap(result.splashScreen)
                                    }
                                    hasSplash = true
                                }

                                // The end of the animation, not a separate timer, is what starts
                                // the next activity with the scale-in transition.
                                val listener: Animation.AnimationListener = object : Animation.AnimationListener {
                                    override fun onAnimationStart(animation: Animation) {}

                                    override fun onAnimationEnd(animation: Animation) {
                                        startSlitteActivity(true, null)
                                    }

                                    override fun onAnimationRepeat(animation: Animation) {}
                                }

                                var animationScaleEndX = 0.596f
                                var animationScaleEndY = 0.596f

                                // with an image to show, the animation keeps the original size
                                if (hasSplash) {
                                    animationScaleStartX = 1.0f
                                    animationScaleStartY = 1.0f
                                    animationScaleEndX = 1.0f
                                    animationScaleEndY = 1.0f
                                }

                                // With hasSplash true the scale runs from 1.0 to 1.0. The
                                // animation therefore only holds the splash on screen for these
                                // 2000 ms before onAnimationEnd fires.
                                val animationDuration: Long = 2000
                                // Pivots of 0.5 relative to the view itself place the scaling
                                // centre in the middle of the image.
                                val animationPivotX = .5f
                                val animationPivotY = .5f

                                val animation = ScaleAnimation(
                                    animationScaleStartX, animationScaleEndX, animationScaleStartY,
                                    animationScaleEndY, Animation.RELATIVE_TO_SELF, animationPivotX, Animation.RELATIVE_TO_SELF,
                                    animationPivotY)
                                animation.duration = animationDuration
                                // fillAfter keeps the final transform applied after the animation
                                // ends, so the image does not jump back while the next activity
                                // starts.
                                animation.fillAfter = true
                                animation.setAnimationListener(listener)
                                // The animation is built on the IO thread but started on the main
                                // thread, where view animations have to be started.
                                CoroutineScope(Dispatchers.Main).launch {
                                    ivSplashImage.startAnimation(animation)
                                }
                            }
                        })
                } else {
                    startSlitteActivity(true, null)
                }
            }

            //count app starts
            val appstart =
                Preferences.getPreference(context, "PREF_NEW_APP_START_COUNT", 0)
            // The count is read and then written back plus one, so it counts every onCreate that
            // gets past the early returns above.
            Preferences.setPreference(
                context, "PREF_NEW_APP_START_COUNT", appstart + 1)

            Preferences.getPreference(context, "first_start", true)

            //disable app start sound, if there is no app start raw resource
            val resourceId =
                resources.getIdentifier("appstart", "raw", context?.packageName)
            // getIdentifier returns 0 when the package has no raw resource named appstart. In that
            // case the stored sound setting is removed, and the play step below also requires
            // soundAvailable.
            val soundAvailable = resourceId != 0
            if (!soundAvailable) {
                Preferences.removePreference(
                    context, "PREF_APP_START_SOUND_ENABLED")
            }

            // Both audio flags are seeded only on a run where the key is missing, so values saved
            // later are never overwritten here.
            if (!Preferences.exists(context, "PREF_PLAY_FIRST_START_AUDIO")) {
                Preferences.setPreference(
                    context, "PREF_PLAY_FIRST_START_AUDIO", true)
                Preferences.setPreference(
                    context, "PREF_AUDIO_PLAY_IN_BACKGROUND", true)
            }

            //delete notification counts
            Preferences.removePreference(
                this, "PREFERENCES_NOTIFICATION_MESSAGES")

            //create shortcut intent
            if (!SlitteApp.isInstalledFromStore && !Preferences.getPreference(
                    SlitteApp.getAppContext(),
                    "PREF_APP_ICON_CREATED",
                    false)
            ) {
                // Runs only for installs not from a store. The PREF_APP_ICON_CREATED flag set
                // right after means the shortcut is created once rather than on every start.
                ShortcutBuilder.createAppShortcut()
                Preferences.setPreference(
                    context, "PREF_APP_ICON_CREATED", true)
            }

            //play app start sound
            if (!SlitteApp.isChaynsApp && soundAvailable && Preferences.getPreference(
                    context, "PREF_APP_START_SOUND_ENABLED", true)
            ) {
                // The enabled preference defaults to true when unset. The service starts only in
                // normal ringer mode, so silent and vibrate modes play no start sound.
                val audio =
                    getSystemService(AUDIO_SERVICE) as AudioManager
                val ringerMode = audio.ringerMode
                if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                    startService(Intent(context, AppStartAudioService::class.java))
                }
            }

            // isChaynsApp builds no splash UI, so the next activity starts here without the scale
            // transition, after the bookkeeping above.
            if (SlitteApp.isChaynsApp) {
                startSlitteActivity(false, null)
            }

            // The AppCenter setup runs only once the privacy consent flag has been stored as true.
            if (Preferences.getPreference(
                    this,
                    "PREF_DATA_PRIVACY_GRANTED",
                    false)
            ) {
                setupAppCenterSdk(this.application)
            }
        } else {
            // This branch ends the app. The log is flushed before the process is killed,
            // finishAffinity closes the task's activities, and System.exit runs 3500 ms later,
            // which leaves the long toast time to be seen.
            Log.e(TAG, "System Webview is not available.")
            Log.flush()
            Toast.makeText(
                applicationContext, TextStrings.SplashScreen.webViewNotFound, Toast.LENGTH_LONG)
                .show()
            finishAffinity()
            Handler(Looper.getMainLooper()).postDelayed({ System.exit(0) }, 3500)
        }
    }

    /**
     * Returns true when the launch intent has an action and a URI whose full text contains code,
     * restore and email, ignoring case. The words may appear anywhere, in the host, path or query.
     * It then opens that URI in the default browser, stores its reset parameters and schedules the
     * end of this activity. The stored reset parameter is cleared first on every call. Any
     * exception is printed and counts as no match.
     */
    private fun passwordResetLink(): Boolean {
        val intent = Intent(this, StartLoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            Preferences.setPreference(
                SlitteApp.getAppContext(),
                "PREF_RESET_PASSWORD_PARAM",
                null)
            val action = if (getIntent() != null) getIntent().action else null
            // Only intents with a non-empty action are examined, so a plain start with no action
            // falls through to false.
            if (!TextUtils.isEmpty(action)) {
                val data = getIntent().data
                if (data != null) {
                    if ((data.toString().contains("code", true)
                                && data.toString().contains("restore", true)
                                && data.toString().contains("email", true))
                    ) {
                        // A logged-in user is logged out, and 1000 ms later the activity finishes,
                        // the task moves back and the process exits. Without a login, the task is
                        // only finished and removed after 100 ms. Both are posted, so the
                        // preference writes and the browser start below run first.
                        if (LoginManager.instance.isLoggedIn) {
                            LoginManager.instance.logout(false, "Password Reset")
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                finish()
                                moveTaskToBack(true)
                                System.exit(0)
                            }, 1000)
                        } else {
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({ finishAndRemoveTask() }, 100)
                        }
                        // The authority may store the whole URI, and checkQueryParams stores the
                        // encoded parameters only when the app is not isChaynsApp and all three
                        // parameters are present.
                        setAuthorityPreference(data)
                        checkQueryParams(data)
                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, data)
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Setting the package sends the URI to the default browser rather than to
                        // whichever app handles it.
                        browserIntent.setPackage(SlitteApp.getDefaultBrowser())
                        startActivity(browserIntent)
                        return true
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     * Builds the intent for the next screen and finishes this activity. The target is
     * SlitteActivity, or DataPrivacyActivity when isChaynsApp holds and consent is missing. Under
     * forced login with no user, it starts early with only the ACTION_VIEW URI and returns,
     * skipping everything below. withAnimation chooses between the scale-in and fade transitions.
     * A non-empty bundle is opened as a site view 500 ms after the start.
     */
    fun startSlitteActivity(withAnimation: Boolean, bundle: Bundle?) {
        val context = this
        val dataPrivacyGranted = Preferences.getPreference(
            context,
            "PREF_DATA_PRIVACY_GRANTED",
            false)
        var activity: Class<*> = SlitteActivity::class.java
        val isChaynsApp = SlitteApp.isChaynsApp

        if (isChaynsApp && !dataPrivacyGranted) {
            activity = DataPrivacyActivity::class.java
        }
        val intent = Intent(context, activity)
        // Under forced login, the login screen replaces the target only when isChaynsApp holds and
        // consent is granted; otherwise the target chosen above is kept. An ACTION_VIEW URI is
        // still stored and forwarded as INTENT_ACTION_CHAYNS_PROTOCOL.
        if (SettingsManager.getINSTANCE(context).isForceLogin && !LoginManager.instance.isLoggedIn) {
            if (isChaynsApp && dataPrivacyGranted) {
                intent.setClass(context, StartLoginActivity::class.java)
            }

            if (getIntent().action == Intent.ACTION_VIEW) {
                val data = getIntent().data
                if (data != null) {
                    setAuthorityPreference(data)
                    intent.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                    intent.data = getIntent().data
                    checkQueryParams(data)
                }
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
            finish()
            return
        }

        // The dynamic link result is only logged. Both listeners are bound to this activity, so
        // the Task API removes them when the activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
            .addOnSuccessListener(this) { pendingDynamicLinkData ->
                Log.v(TAG, "onDynamicLink: " + pendingDynamicLinkData?.link)
            }
            .addOnFailureListener(this) { e: Exception -> e.printStackTrace() }

        try {
            // Cleared before the ACTION_VIEW case below can set it again through checkQueryParams,
            // so only a reset link from this launch remains stored.
            Preferences.setPreference(
                SlitteApp.getAppContext(),
                "PREF_RESET_PASSWORD_PARAM",
                null)
            val action = if (getIntent() != null) getIntent().action else null

            if (!TextUtils.isEmpty(action)) {
                // Each branch compares the launch action by string equality, and the action is
                // copied or translated onto the target intent.
                when (val connectedAction: String? = getIntent().action) {
                    SPLASH_INTENT_NOTIFICATION -> {
                        intent.action = SPLASH_INTENT_NOTIFICATION
                        intent.putExtras(getIntent())
                    }

                    // isNFCIntent returns the action itself for the three NFC discovery actions
                    // and a marker string otherwise. For example, ACTION_TAG_DISCOVERED maps to
                    // itself, so this branch matches only NFC launches.
                    isNFCIntent(connectedAction!!) -> {
                        intent.action = getIntent().action
                        val extras = getIntent().extras
                        // If the NFC intent has no extras, the non-null assertion throws. The
                        // catch below then leaves the target with the action but without the tag
                        // id.
                        intent.putExtra(NfcAdapter.EXTRA_ID, extras!!.getByteArray(NfcAdapter.EXTRA_ID))
                    }

                    "com.Renrivo.android.slitte.broadcast.BeaconNotiBroadcastReceiver.INTENT_ACTION_BEACON_NOTI" -> {
                        intent.action = getIntent().action
                        intent.putExtra(
                            "INTENT_EXTRA_BEACON_NOTI_ACTION",
                            getIntent().getIntExtra(
                                "INTENT_EXTRA_BEACON_NOTI_ACTION", 0))
                        intent.putExtra(
                            "INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM",
                            getIntent().getStringExtra(
                                "INTENT_EXTRA_BEACON_NOTI_ACTION_PARAM"))
                    }

                    Intent.ACTION_VIEW -> {
                        val data = getIntent().data
                        if (data != null) {
                            setAuthorityPreference(data)
                            intent.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
                            intent.data = data
                            checkQueryParams(data)
                        }
                    }

                    else -> {
                        // For any other action, when the system brought an existing task to the
                        // front, this activity finishes without starting anything, and the running
                        // screen stays on top.
                        if (getIntent().flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
                            finish()
                            return
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        if (dialogArgs != null) {
            intent.putExtra("dialog", dialogArgs)
        }

        if (getIntent() != null) {

            // primary tapp
            if (getIntent().hasExtra("PREF_LAST_SELECTED_TAPP")) {
                // Forwarded only when the key is present. The default 0 applies only if the stored
                // value cannot be read as an int.
                intent.putExtra(
                    "PREF_LAST_SELECTED_TAPP",
                    getIntent().getIntExtra("PREF_LAST_SELECTED_TAPP", 0))
            }

            // green pass widget
            if (getIntent().hasExtra("GREENPASS_WIDGET_REQUEST_CODE")) {
                intent.putExtra(
                    "GREENPASS_WIDGET_REQUEST_CODE",
                    getIntent().getIntExtra(
                        "GREENPASS_WIDGET_REQUEST_CODE", 0))
                // Removed from the launch intent after copying, so a second call with the same
                // intent does not forward the widget request again.
                getIntent().removeExtra("GREENPASS_WIDGET_REQUEST_CODE")
            }

            // qr code scanner widget
            if (getIntent().hasExtra("SCANNER_WIDGET_REQUEST_CODE")) {
                intent.putExtra(
                    "SCANNER_WIDGET_REQUEST_CODE",
                    getIntent().getIntExtra(
                        "SCANNER_WIDGET_REQUEST_CODE", 0))
                getIntent().removeExtra("SCANNER_WIDGET_REQUEST_CODE")
            }
        }

        // bring an already running activity to the front
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // When the logged-in personID differs from currentPersonId, a running SlitteActivity is
        // reset to the main account position and reloaded before it is brought forward.
        if (LoginManager.instance.isLoggedIn) {
            val personID = LoginManager.instance.personID
            if (personID != null && personID != LoginManager.instance.currentPersonId) {
                SlitteActivity.instance?.accountsMenu?.setToMainAccountPosition()
                SlitteActivity.instance?.reloadOnSwitchedAccount()
            }
        }

        startActivity(intent)

        // For the privacy screen this activity is not finished, and neither a transition nor the
        // site bundle is applied.
        if (isChaynsApp && !dataPrivacyGranted) {
            return
        }

        if (withAnimation) {
            // overridePendingTransition takes effect for the transition of the startActivity call
            // made just before it.
            overridePendingTransition(R.anim.activity_scale_in, R.anim.activity_slide_out_bottom)
        } else {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        // open the site passed in the bundle once the main activity is running
        if (bundle != null && bundle.size() != 0) {
            // Posted 500 ms after the start. Both calls go through SlitteActivity.instance with
            // safe calls, so nothing happens if no instance exists at that time.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                SlitteActivity.instance?.selectFirstTapp()

                SlitteActivity.instance?.createChaynsSiteView(bundle)
            }, 500)
        }
        finish()
    }

    /**
     * Maps each of the three NFC discovery actions to itself and every other action to
     * NO_MATCHING_RESULT, which lets it serve as a when branch value.
     */
    private fun isNFCIntent(action: String): String {
        return when (action) {
            NfcAdapter.ACTION_TAG_DISCOVERED -> NfcAdapter.ACTION_TAG_DISCOVERED
            NfcAdapter.ACTION_TECH_DISCOVERED -> NfcAdapter.ACTION_TECH_DISCOVERED
            NfcAdapter.ACTION_NDEF_DISCOVERED -> NfcAdapter.ACTION_NDEF_DISCOVERED
            else -> "NO_MATCHING_RESULT"
        }
    }

    /**
     * Stores the whole URI string under one of two keys chosen by its authority. The authority is
     * lowercased with Locale.ROOT, so neither letter case nor the device locale affects the match.
     * An exact portal.example goes to PREF_CC_LINK_PARAM. trivia.example, or any authority
     * containing .trivia.example or brainteaser.example, goes to PREF_STADTQUIZ_LINK_PARAM. For
     * example, Sub.Trivia.Example becomes sub.trivia.example and matches the contains check. Other
     * authorities, or a null one, store nothing.
     */
    private fun setAuthorityPreference(data: Uri) {
        val authority = data.authority
        if (authority != null) {
            when (authority.lowercase(Locale.ROOT)) {
                "portal.example" -> {
                    Preferences.setPreference(
                        SlitteApp.getAppContext(),
                        "PREF_CC_LINK_PARAM",
                        data.toString()
                    )
                }

                "trivia.example" -> {
                    Preferences.setPreference(
                        SlitteApp.getAppContext(),
                        "PREF_STADTQUIZ_LINK_PARAM",
                        data.toString()
                    )
                }

                else -> {
                    if (authority.lowercase(Locale.ROOT).contains(".trivia.example")) {
                        Preferences.setPreference(
                            SlitteApp.getAppContext(),
                            "PREF_STADTQUIZ_LINK_PARAM",
                            data.toString()
                        )
                    } else if (authority.lowercase(Locale.ROOT).contains(("brainteaser.example"))) {
                        Preferences.setPreference(
                            SlitteApp.getAppContext(),
                            "PREF_STADTQUIZ_LINK_PARAM",
                            data.toString()
                        )
                    }
                }
            }
        }
    }

    // stores the query parameters for resetting the password
    private fun checkQueryParams(data: Uri) {
        if (SlitteApp.isChaynsApp) return
        // Each missing parameter returns early, so the preference is written only when code,
        // restore and email are all present.
        val code: String = data.getQueryParameter("code") ?: return
        val restore: String = data.getQueryParameter("restore") ?: return
        val email: String = data.getQueryParameter("email") ?: return

        @Suppress("HardCodedStringLiteral")
        val queryParams =
            java.lang.String.format("&code=%s&restore=%s&email=%s", Uri.encode(code), Uri.encode(restore), Uri.encode(email))
        Preferences.setPreference(
            SlitteApp.getAppContext(),
            "PREF_RESET_PASSWORD_PARAM",
            queryParams
        )
    }

    /**
     * Acts only on SPLASH_INTENT_QR_CODE. When both the token bytes and the user name extras
     * exist, they are copied to PayByAppCardActivity, this activity finishes and true stops
     * onCreate. A missing extra or any other action returns false, and onCreate continues.
     */
    private fun startPayByAppActivity(): Boolean {
        if (intent?.action == SPLASH_INTENT_QR_CODE) {
            val pairingToken: ByteArray = intent?.getByteArrayExtra("INTENT_QR_CODE_DATA") ?: return false
            val userId: String = intent?.getStringExtra("INTENT_USERNAME_DATA") ?: return false
            // This local val shadows the activity's intent property inside this block, so putExtra
            // applies to the new intent.
            val intent = Intent(this, PayByAppCardActivity::class.java).apply {
                putExtra("INTENT_QR_CODE_DATA", pairingToken)
                putExtra("INTENT_USERNAME_DATA", userId)
            }
            this.startActivity(intent)
            finish()
            return true
        }
        return false
    }

    /**
     * Emits exactly one SplashBitmaps and then completes. A field stays null when its file does
     * not exist, and the splash image also stays null when its decode throws. The splash image is
     * downsampled toward the screen size and decoded as RGB_565. The branding image is decoded at
     * full size with the default options.
     */
    private fun loadSplashScreen(): Observable<SplashBitmaps> {
        return Observable.create { observable: ObservableEmitter<SplashBitmaps> ->
            val splashBitmaps = SplashBitmaps()
            val image = File(FileManager.getImagePath(
                SlitteApp.getAppContext(),
                FileManager.eImageTypes.SplashscreenImage,
                "splashscreen_image.png"))
            val branding = File(FileManager.getImagePath(
                SlitteApp.getAppContext(),
                FileManager.eImageTypes.SplashscreenBranding,
                "splashscreen_branding_image.png"))
            if (image.exists()) {
                var splashImage: Bitmap? = null
                try {
                    val metrics = DisplayMetrics()
                    // The screen's pixel size is the target size for downsampling the splash
                    // image.
                    windowManager.defaultDisplay.getMetrics(metrics)
                    val height = metrics.heightPixels
                    val width = metrics.widthPixels

                    // First decode with inJustDecodeBounds=true to check dimensions
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
                    // outWidth and outHeight, which calculateInSampleSize then reads.
                    BitmapFactory.decodeFile(image.absolutePath, options)

                    // Calculate inSampleSize
                    options.inSampleSize = calculateInSampleSize(options, width, height)

                    // Decode bitmap with inSampleSize set
                    options.inJustDecodeBounds = false
                    // RGB_565 takes two bytes per pixel instead of four and has no alpha channel,
                    // which halves the memory the full-screen image needs.
                    options.inPreferredConfig = Bitmap.Config.RGB_565
                    options.inDither = true
                    splashImage = BitmapFactory.decodeFile(image.absolutePath, options)
                } catch (ex: Throwable) {
                    ex.printStackTrace()
                }
                splashBitmaps.splashScreen = splashImage
            }
            if (branding.exists()) {
                splashBitmaps.branding =
                    BitmapFactory.decodeFile(branding.absolutePath)
            }
            observable.onNext(splashBitmaps)
            observable.onComplete()
        }
    }

    /**
     * Carries the result from loadSplashScreen to the subscriber in onCreate. A null field means
     * there is nothing to show for that image.
     */
    inner class SplashBitmaps {
        var splashScreen: Bitmap? = null
        var branding: Bitmap? = null
    }

    @Suppress("KDocMissingDocumentation")
    override fun onDestroy() {
        // Unregisters only an observer that onCreate actually registered.
        rotationObserver?.let {
            unregisterRotationObserver(this, it)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * The class name is used as the log tag in every log call of this class.
         */
        val TAG: String = SlitteSplashScreenActivity::class.java.name
        const val SPLASH_INTENT_QR_CODE =
            "com.Renrivo.android.slitte" + ".SPLASH_INTENT_QR_CODE"
        const val SPLASH_INTENT_NOTIFICATION =
            "com.Renrivo.android.slitte.SPLASH_INTENT_NOTIFICATION"

        const val loginMessagePath = "/remote_chayns_login_app"

        /**
         * Calculate a sample size
         */
        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int,
        ): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // Returns the largest power of two that keeps both halved dimensions at or above the
            // requested ones, and returns 1 when the image is not larger than the screen. For
            // example, an image 4000 high and 3000 wide against 1920 by 1080 gives halves of 2000
            // and 1500. Size 1 passes the check and doubles to 2, and 1000 is then below 1920, so
            // the result is 2, decoding at about 2000 by 1500.
            if (height > reqHeight || width > reqWidth) {
                val halfHeight: Int = height / 2
                val halfWidth: Int = width / 2

                // Calculate the largest inSampleSize value that is a power of 2 and keeps both
                // height and width larger than the requested height and width.
                while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth
                ) {
                    inSampleSize *= 2
                }
            }

            return inSampleSize
        }
    }
}
