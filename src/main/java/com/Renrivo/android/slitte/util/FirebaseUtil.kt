package com.Renrivo.android.slitte.util

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseUtil {
    /**
     * enable or disable Crashlytics collection
     *
     * @param enable true to enable, false to disable crashlytics collection
     * @param force set to true to ignore all checks and only care for enabling / disabling [FirebaseCrashlytics]
     */
    fun enableCrashlytics(enable: Boolean, force: Boolean = false) {
        // Outside the chayns app, Crashlytics collection is never changed here, even when force is
        // true.
        if (!SlitteApp.isChaynsApp) {
            return
        }
        // if trying to enable, check if user accepted data privacy
        if (enable && !Preferences.getPreference(SlitteApp.appContext, "PREF_DATA_PRIVACY_GRANTED", false) && !force) {
            return
        }
        // if trying to enable, check if user disabled crash logging
        if (enable && !Preferences.getPreference(SlitteApp.appContext, "PREF_USE_CRASHLYTICS", true) && !force) {
            return
        }
        // Reached when disabling, when force is set, or when both privacy consent and the
        // crash-logging preference allow it.
        FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled = enable
    }

    /**
     * enable or disable FirebaseMessaging
     *
     * @param enable true to enable, false to disable firebase messaging
     * @param force set to true to ignore all checks and only care for enabling / disabling [FirebaseMessaging]
     */
    fun enableMessaging(enable: Boolean, force: Boolean = false) {
        // if trying to enable, check if user accepted data privacy
        if (enable && !Preferences.getPreference(SlitteApp.appContext, "PREF_DATA_PRIVACY_GRANTED", !SlitteApp.isChaynsApp) && !force) {
            return
        }
        FirebaseMessaging.getInstance().isAutoInitEnabled = enable
    }
}
