package com.Renrivo.android.helpers

import android.content.Context
import android.content.Intent
import com.renrivo.javaLogger.Log

/**
 * The number on the app's launcher icon. It is sent with the BADGE_COUNT_UPDATE broadcast that
 * launchers with badge support listen for; other launchers ignore it and show notification dots.
 */
object BadgeUtils {

    private const val TAG = "BadgeUtils"
    private const val ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE"

    fun setBadge(context: Context, count: Int) {
        val launcherClass = context.packageManager
            .getLaunchIntentForPackage(context.packageName)?.component?.className
        if (launcherClass == null) {
            Log.w(TAG, "setBadge: no launcher activity")
            return
        }
        try {
            context.sendBroadcast(Intent(ACTION_BADGE_COUNT_UPDATE).apply {
                putExtra("badge_count", count.coerceAtLeast(0))
                putExtra("badge_count_package_name", context.packageName)
                putExtra("badge_count_class_name", launcherClass)
            })
        } catch (e: Exception) {
            Log.w(TAG, e, "setBadge failed")
        }
    }

    fun clearBadge(context: Context) {
        setBadge(context, 0)
    }
}
