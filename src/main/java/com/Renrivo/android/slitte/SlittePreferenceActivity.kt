/*
 * Hosts the settings screen by placing SlittePreferenceFragment over the activity's whole content
 * area and colouring the window for the current theme. Back presses go through one callback: while
 * the web dialog is shown, it forwards an event over EventBus; otherwise it closes the screen with
 * a slide-out animation. The live instance is published in prefActivity from onCreate until
 * onDestroy. When the screen is destroyed with the advanced side menu enabled and a user logged
 * in, it asks SlitteDataService to reload data.
 */
package com.Renrivo.android.slitte

import android.content.res.Configuration
import android.database.ContentObserver
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.view.View

import androidx.activity.OnBackPressedCallback

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.registerRotationSensor
import com.Renrivo.android.helpers.unregisterRotationObserver
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.renrivo.javaLogger.Log

class SlittePreferenceActivity : BaseActivity() {

	private var m_handler: Handler? = null

	/**
	 * Kept so that onDestroy can unregister the same observer that onCreate registered.
	 */
	private var rotationObserver: ContentObserver? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		Log.v(TAG, "onCreate")
		// Rotation is set and the observer registered before super.onCreate runs.
		SlitteApp.setActivityRotation(this)
		rotationObserver = registerRotationSensor(this)
		super.onCreate(savedInstanceState)
		onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

		fragmentManager.beginTransaction()
			.replace(android.R.id.content, SlittePreferenceFragment(), "PREF_FRAGMANET")
			.commit()

		setContentColor()
		setNavigationBarColor()

		m_handler = Handler(mainLooper)

		// The wrapper is reset both here and after destruction, so web dialog state from an
		// earlier screen does not carry over.
		WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()
		prefActivity = this
	}

	/**
	 * Enabled from the start, so it handles every back press, including the home arrow.
	 */
	private val onBackPressedCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
				try {
					EventBus.getInstance().post(OnBackPressedEvent())
				} catch (e: Exception) {
					e.printStackTrace()
				}
			} else {
				finish()
				overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		updateColorMode()
		NativeDialog.forceViewRecolor()
	}

	fun closeSettings() {
		finish()
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_to_right)
	}

	/**
	 * Reapplies all four colour targets. It is called on configuration changes, such as a switch
	 * to dark mode.
	 */
	fun updateColorMode() {
		setContentColor()
		setActionBarColor()
		setStatusBarColor()
		setNavigationBarColor()
	}

	private fun setContentColor() {
		// There are three cases: outside isChaynsApp the ColorManager background is used;
		// otherwise dark if the open location fragment is DARK or the system is in dark mode;
		// otherwise light. A null fragment fails the comparison and falls through to the dark mode
		// check.
		if (!SlitteApp.isChaynsApp) findViewById<View>(android.R.id.content).setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
		else if (SlitteActivity.getInstance()?.navigationManager?.openChaynsLocationFragment?.colorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(
				this
			)
		) findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#1E1E1E"))
		else findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor("#F9F9F9"))
	}

	override fun onPause() {
		super.onPause()
	}

	override fun onDestroy() {
		rotationObserver?.let { unregisterRotationObserver(this, it) }
		try {
			if (SlitteApp.isChaynsApp) {
				// The preference defaults to false, so no requests are sent unless it is set.
				if (Preferences.getPreference(
						SlitteApp.appContext,
						"PREF_ENABLE_ADVANCED_SIDE_MENU",
						false
					) && LoginManager.getInstance().isLoggedIn
				) {
					// Tabs are only requested for the main user, suffixes always
					val withAccounts = SlitteActivity.getInstance()?.accountsMenu?.isMainUser == true

					// If the activity or accountsMenu is null, withAccounts is false and only
					// Suffixes is requested.
					if (withAccounts) SlitteApp.appContext?.let { context ->
						SlitteDataService.DataIntentFactory.createDataRequestIntent(
							Globals.eDataTypes.Tabs
						)
							.let { context.startServiceIntent(it) }
					}

					SlitteApp.appContext?.let { context ->
						SlitteDataService.DataIntentFactory.createDataRequestIntent(
							Globals.eDataTypes.Suffixes
						)
							.let { context.startServiceIntent(it) }
					}

				}
			}
		} catch (ex: Exception) {
			// Failures are printed so cleanup continues.
			ex.printStackTrace()
		}
		prefActivity = null

		super.onDestroy()
		WebDialogWrapper.getInstance()?.returnDefaultValueAndReset()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			// Routes through the dispatcher so the home arrow behaves the same as back.
			onBackPressedDispatcher.onBackPressed()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onResume() {
		super.onResume()
	}

	companion object {

		private val TAG = SlittePreferenceActivity::class.java.name

		@JvmStatic
		var prefActivity: SlittePreferenceActivity? = null
			private set
	}
}
