/*
 * Takes share and view intents and, when the user is logged in, forwards them to SlitteActivity;
 * otherwise it opens SlitteSplashScreenActivity. A companion-held instance keeps at most one
 * ShareActivity alive. Each handled intent finishes the previous activity and takes its place, and
 * finishActivity clears the reference. Pkpass content, recognized by its data string or MIME type,
 * is forwarded as ACTION_SEND with the custom type, and its data string travels in an extra.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.ShareExtensionManager
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class ShareActivity : AppCompatActivity() {

	companion object {
		val TAG = "ShareActivity"
		const val customPkPassMimeType = "custom/pkpass"
		const val extraPkPass = "EXTRA_PKPASS"
		const val extraShareDelay = "EXTRA_SHARE_DELAY"
		@get:JvmName("instanceValue")
		var instance: ShareActivity? = null
		fun getInstance(): ShareActivity? = instance

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		intent?.let {
			handleIntent(it)
		}
	}

	private fun handleIntent(intent: Intent) {
		// Finishes an older ShareActivity before this one becomes the stored instance.
		instance?.let { activity ->
			if (this !== activity) {
				activity.finish()
			}
		}
		instance = this

		var pkPassDataString: String? = null
		// If the pkpass check throws, the error is logged with the lifecycle state and the intent
		// is treated as not pkpass.
		val isPkPass = try {
			pkPassDataString = getPkPassDataString(intent)
			isPkPassDataString(pkPassDataString) || isPkPassMimeType(intent.type)
		} catch (e: Exception) {
			e.printStackTrace()
			Log.e(TAG, e, "HandleIntent. Failed pkpass check",
				LogData().add("activity state", lifecycle.currentState))
			false
		}

		if (LoginManager.getInstance().isLoggedIn && (intent.action == Intent.ACTION_SEND_MULTIPLE || intent.action == Intent.ACTION_SEND || isPkPass)) {
			try {
				intent.component?.let {
					// Copies the DESTINATION meta-data of the component that was launched into the
					// extras. The preference records success; after a failure it is set to false,
					// so repeated failures log only once until a later success sets it back to
					// true.
					val info = this.packageManager.getActivityInfo(it, PackageManager.GET_META_DATA)
					val name = info.metaData?.getString("DESTINATION")
					intent.putExtra("DESTINATION", name)
					Preferences.setPreference(this, ShareExtensionManager.PREFERENCE_ALIAS_SHARE, true)
				}
			} catch (e: Exception) {
				e.printStackTrace()

				if (Preferences.getPreference(this, ShareExtensionManager.PREFERENCE_ALIAS_SHARE, true)) {
					Log.e(SlitteSplashScreenActivity.TAG, "SelectDestination. Missing meta-data key")
					Preferences.setPreference(this, ShareExtensionManager.PREFERENCE_ALIAS_SHARE, false)
				}
			}

			if (intent.component == null) {
				Log.e(SlitteSplashScreenActivity.TAG, "Missing intent.component for sharing")
			}

			// pass shared data to slitteActivity

			val shareIntent = Intent(this, SlitteActivity::class.java)

			// Pkpass content is always sent as ACTION_SEND with the custom/pkpass type, while
			// other intents keep their own action and type.
			shareIntent.action = if (isPkPass) Intent.ACTION_SEND else intent.action
			shareIntent.clipData = intent.clipData
			shareIntent.data = intent.data
			shareIntent.type = if (isPkPass) customPkPassMimeType else intent.type
			// replaceExtras also carries the DESTINATION extra added above; it must run before the
			// pkpass and delay extras are put, or it would wipe them.
			shareIntent.replaceExtras(intent.extras)

			if (isPkPass) {
				shareIntent.putExtra(extraPkPass, pkPassDataString)
			}

			// A missing instance makes the left side null, and null != false is true. So the delay
			// flag is set when SlitteActivity is absent or destroyed.
			if (SlitteActivity.getInstance()?.isDestroyed != false) {
				shareIntent.putExtra(extraShareDelay, true)
			}
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

			startActivity(shareIntent)
		} else {
			val intent = Intent(this, SlitteSplashScreenActivity::class.java)
			intent.action = Intent.ACTION_MAIN
			this.startActivity(intent)
		}
	}

	private fun getPkPassDataString(intent: Intent): String? {
		// ACTION_VIEW uses the intent's data. Other actions prefer the URI of a single clip item,
		// ignore clip data with several items, and then fall back to the intent data. Null is
		// returned unless the result looks like pkpass.
		val dataString = if (intent.action == Intent.ACTION_VIEW) {
			intent.dataString ?: intent.data?.toString()
		} else {
			intent.clipData?.let {
				if (it.itemCount == 1) it.getItemAt(0).uri else null
			}?.toString()
				?: intent.dataString
				?: intent.data?.toString()
		}

		return if (isPkPassDataString(dataString) || isPkPassMimeType(intent.type)) dataString else null
	}

	private fun isPkPassDataString(dataString: String?): Boolean {
		// Matches ".pkpass" either in the raw string or in the path that FileManager.getPath
		// resolves for it.
		return dataString != null && (
				dataString.contains(".pkpass")
						|| FileManager.getPath(SlitteApp.appContext, Uri.parse(dataString))?.contains(".pkpass") == true
				)
	}

	private fun isPkPassMimeType(type: String?): Boolean {
		// Only these four exact MIME strings count; an empty or null type never matches.
		return type?.isNotEmpty() == true && (
				type == "application/vnd.apple.pkpass" ||
						type == "application/pkpass" ||
						type == "application/vndapplepkpass" ||
						type == "application/vnd-com.apple.pkpass")
	}

	/**
	 * Finishes whichever instance is stored, which need not be this activity, and then clears the
	 * reference.
	 */
	fun finishActivity() {
		if (null != instance && !instance!!.isFinishing) {
			instance?.finish()
		}
		instance = null
	}

	/**
	 * A reused activity handles its new intent the same way onCreate does, before calling super.
	 */
	override fun onNewIntent(intent: Intent?) {
		intent?.let {
			handleIntent(it)
		}
		super.onNewIntent(intent)
	}
}
