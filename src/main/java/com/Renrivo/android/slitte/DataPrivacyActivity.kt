/*
 * Shows a data privacy consent screen: a title, a privacy text with a tappable policy word, and an
 * accept button, with the layout animating into a second arrangement shortly after start. onCreate
 * sets window flags, binds the views, fills the texts, styles the button and schedules the
 * transition. Accepting stores the consent flag, turns on logging, crash reporting, messaging and
 * update handling, requests settings data through a service, and opens StartLoginActivity with
 * OPEN_LOGIN_DIALOG set. If the screen was opened by a VIEW intent, its URI is first stored in
 * preferences by host and query parameters, then forwarded to the login screen.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.Renrivo.android.helpers.setTextWithLinkSupport
import com.Renrivo.android.helpers.setupAppCenterSdk
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.FirebaseUtil
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.android.tobittextlib.TobitTextLib

import java.util.Locale

class DataPrivacyActivity : AppCompatActivity() {

	/**
	 * Scroll distance in pixels; stays -1 until onCreate derives it from the screen density.
	 */
	private var scrollOnClickSize: Int = -1

	private lateinit var btnNext: Button

	private lateinit var tvDataPrivacy: TextView

	private lateinit var tvTitle: TextView

	private lateinit var ivLogo: ImageView

	private lateinit var clRoot: ConstraintLayout

	override fun onCreate(savedInstanceState: Bundle?) {
		// requestWindowFeature only works before content is set, so the window flags are applied
		// before super.onCreate and setContentView.
		setFullscreenFlags()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_data_privacy)
		requestedOrientation = (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
		SlitteApp.setStatusBarTextColor(this, SlitteApp.isDarkModeOn(this))

		// Converts 400 dp to pixels and truncates, e.g. density 2.5 gives 1000 and density 1.75
		// gives 700.
		scrollOnClickSize = (400 * resources.displayMetrics.density).toInt()

		btnNext = findViewById(R.id.btnNext)
		tvDataPrivacy = findViewById(R.id.tvMainText)
		tvTitle = findViewById(R.id.tvTitle)
		ivLogo = findViewById(R.id.ivLogo)
		clRoot = findViewById(R.id.clRoot)

		// The lateinit views must be bound above before these calls, otherwise reading them throws
		// UninitializedPropertyAccessException.
		setupText()
		setupButton()

		startMoveAnimation()
	}

	private fun setFullscreenFlags() {
		requestWindowFeature(Window.FEATURE_NO_TITLE)
		window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
		supportActionBar?.hide()
	}

	/**
	 * Setup of TextViews.
	 */
	private fun setupText() {

		tvTitle.text = TextStrings.DataPrivacyScreen.title

		// The HTML is parsed and then reduced to a plain String with toString, so its formatting
		// spans are dropped; the helper gets that text, the policy word and a click handler that
		// opens the web screen with an empty title.
		tvDataPrivacy.setTextWithLinkSupport(
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Html.fromHtml(TextStrings.DataPrivacyScreen.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
			} else {
				Html.fromHtml(TextStrings.DataPrivacyScreen.text)
			}.toString(),
			TextStrings.DataPrivacyScreen.privacyPolicyWord
		) {
			val intent = Intent(this, WebActivity::class.java)
			intent.putExtra("INTENT_EXTRA_URL_EXTERN", "https://labs.vendor.example/DatenschutzApp?fullscreen=6")
			intent.putExtra("INTENT_EXTRA_TITLE", "")
			startActivity(intent)
		}

		tvDataPrivacy.setLinkTextColor(Color.WHITE)

		btnNext.text = TextStrings.DataPrivacyScreen.acceptBtn
	}

	/**
	 * Setup of the next-Button. This will start StartLoginActivity with OPEN_LOGIN_DIALOG true to do this move a bundle
	 * will be created with OPEN_LOGIN_DIALOG mapped to true
	 */
	private fun setupButton() {

		// mutate gives this drawable its own state, so the white filter does not tint other users
		// of rounded_corner.
		val btnNextBtnDrawable = ContextCompat.getDrawable(this, R.drawable.rounded_corner)

		btnNextBtnDrawable?.apply {
			mutate()
			colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
		}
		btnNext.background = btnNextBtnDrawable

		btnNext.setOnClickListener {
			// The consent flag is saved before logging, crash reporting, messaging and update
			// handling are enabled.
			Preferences.setPreference(this, PREF_DATA_PRIVACY_GRANTED, true)
			TobitTextLib.enableUpdates = true
			LoggingManager.getINSTANCE(application).initTobitLogger()
			FirebaseUtil.enableCrashlytics(true, true)
			FirebaseUtil.enableMessaging(true, true)
			setupAppCenterSdk(application)

			startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))

			val login = Intent(this, StartLoginActivity::class.java)
			// Only a VIEW launch with a data URI stores link preferences and forwards the URI
			// under the custom action; otherwise the login intent carries no data.
			if (intent.action == Intent.ACTION_VIEW) {
				intent.data?.let {
					setAuthorityPreference(it)
					login.action = "INTENT_ACTION_CHAYNS_PROTOCOL"
					login.data = it
					checkQueryParams(it)
				}
			}
			val bundle = Bundle()
			bundle.putBoolean(OPEN_LOGIN_DIALOG, true)
			// replaceExtras clears any other extras on the login intent, leaving OPEN_LOGIN_DIALOG
			// as its only one.
			login.replaceExtras(bundle)
			// Brings an existing StartLoginActivity in the task to the front instead of starting a
			// new instance.
			login.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
			startActivity(login)
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
		}
	}

	/**
	 * Starts the Transition from DataPrivacyFrameOne to FrameTwo
	 */
	private fun startMoveAnimation() {

		val constraintSetOne = ConstraintSet()
		constraintSetOne.clone(this, R.layout.activity_data_privacy_frame_one)

		val constraintSetTwo = ConstraintSet()
		constraintSetTwo.clone(this, R.layout.activity_data_privacy_frame_two)

		val t = AutoTransition()
		t.duration = 1000

		// Waits 500 ms, then animates over 1000 ms to frame two's constraints;
		// beginDelayedTransition must run before applyTo for the change to animate.
		Handler(Looper.getMainLooper()).postDelayed({
			TransitionManager.beginDelayedTransition(clRoot, t)
			constraintSetTwo.applyTo(clRoot)
		}, 500)
	}

	/**
	 * The authority is lowercased with Locale.ROOT, so mixed case still matches; a missing
	 * authority or an unmatched host stores nothing, and two host patterns share the same
	 * preference key.
	 */
	private fun setAuthorityPreference(data: Uri) {
		data.authority?.let { authority ->
			val host = authority.lowercase(Locale.ROOT)
			when {
				host == "shortlinks.example" -> {
					Preferences.setPreference(SlitteApp.appContext, "PREF_CC_LINK_PARAM", data.toString())
				}
				host == "townpuzzle.example" || host.contains(".townpuzzle.example") -> {
					Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", data.toString())
				}
				host.contains("partner-puzzle.example") -> {
					Preferences.setPreference(SlitteApp.appContext, "PREF_STADTQUIZ_LINK_PARAM", data.toString())
				}
			}
		}
	}

	/**
	 * Stores nothing in the app variant flagged by isChaynsApp or when any of the three parameters
	 * is missing; otherwise each value is URI-encoded, e.g. code "a b", restore "1", email "m@n"
	 * give "&code=a%20b&restore=1&email=m%40n".
	 */
	private fun checkQueryParams(data: Uri) {
		if (SlitteApp.isChaynsApp) return
		val code = data.getQueryParameter("code") ?: return
		val restore = data.getQueryParameter("restore") ?: return
		val email = data.getQueryParameter("email") ?: return

		val query = String.format("&code=%s&restore=%s&email=%s", Uri.encode(code), Uri.encode(restore), Uri.encode(email))
		Preferences.setPreference(SlitteApp.appContext, "PREF_RESET_PASSWORD_PARAM", query)
	}

	companion object {

		/**
		 * Preference key set to true when the user accepts.
		 */
		const val PREF_DATA_PRIVACY_GRANTED = "PREF_DATA_PRIVACY_GRANTED"

		/**
		 * Intent extra key put as true on the login intent.
		 */
		const val OPEN_LOGIN_DIALOG = "OPEN_LOGIN_DIALOG"
	}
}
