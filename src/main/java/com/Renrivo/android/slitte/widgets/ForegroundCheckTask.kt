package com.Renrivo.android.slitte.widgets

import android.app.ActivityManager
import android.content.Context

import com.Renrivo.android.chayns.calls.data.Callback

/**
 * Finds out whether the app's process is in the foreground. Callers run it off the main thread.
 */
class ForegroundCheckTask {

	/**
	 * Calls back on the calling thread with true when the app's process is in the foreground.
	 */
	fun executeTask(context: Context, callback: Callback<Boolean>) {
		callback.callback(isAppOnForeground(context.applicationContext))
	}

	private fun isAppOnForeground(context: Context): Boolean {
		val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
		// null when no process of this app is running, e.g. while it is being stopped
		val appProcesses = activityManager.runningAppProcesses ?: return false
		val packageName = context.packageName
		return appProcesses.any {
			it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == packageName
		}
	}
}
