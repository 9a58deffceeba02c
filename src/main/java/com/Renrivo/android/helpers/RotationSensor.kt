package com.Renrivo.android.helpers

import android.app.Activity
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log

private const val TAG = "RotationSensor"

/**
 * Watches the system auto-rotate setting and applies it to [activity] again whenever it changes
 * (see [SlitteApp.setActivityRotation]). Returns null when the observer cannot be registered.
 * Pair with [unregisterRotationObserver] in onDestroy.
 */
fun registerRotationSensor(activity: Activity): ContentObserver? {
    return try {
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                if (!activity.isFinishing) {
                    SlitteApp.setActivityRotation(activity)
                }
            }
        }
        activity.contentResolver.registerContentObserver(
            Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
            false,
            observer
        )
        observer
    } catch (e: Exception) {
        Log.e(TAG, e, "registerRotationSensor failed")
        null
    }
}

fun unregisterRotationObserver(activity: Activity, observer: ContentObserver) {
    try {
        activity.contentResolver.unregisterContentObserver(observer)
    } catch (e: Exception) {
        Log.w(TAG, e, "unregisterRotationObserver failed")
    }
}
