package com.Renrivo.android.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object PackageUtils {

    const val SHARE_TEST_STRING  = "Hey i'am a chayns App"


    /**
     * Util to get applications listed to get the Intent "action_share"
     * @param _context Your current (Appllication/Activity )context
     * @return List of ApplicationsIds
     */
    fun getShareAppsPackageName(_context: Context, _intent: Intent?): ArrayList<String> {
        val resultList = ArrayList<String>()

        val pm: PackageManager = _context.packageManager
        // A null intent throws here rather than returning an empty list.
        val queryIntentActivities = pm.queryIntentActivities(_intent!!, 0)

        if (queryIntentActivities.size > 0) {
            for (resolveInfo in queryIntentActivities) {
                val packageName = resolveInfo?.activityInfo?.packageName
                if (packageName != null)
                    // Entries without a package name are skipped, and several activities from one
                    // package add that name repeatedly.
                    resultList.add(resolveInfo.activityInfo.packageName)
            }
        }
        return resultList
    }
}
