package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.Preferences

/**
 * The user's unread count as the app last showed it on the launcher badge. A push whose badge
 * differs from it makes the app reload the tapp suffixes.
 */
class UserManager private constructor() {

    var badgeCount: Int
        get() = Preferences.getPreference(SlitteApp.appContext, PREF_BADGE_COUNT, 0)
        set(value) {
            Preferences.setPreference(SlitteApp.appContext, PREF_BADGE_COUNT, value)
        }

    companion object {
        private const val PREF_BADGE_COUNT = "PREF_BADGE_COUNT"

        private val instance: UserManager by lazy { UserManager() }

        @JvmStatic
        fun getINSTANCE(): UserManager = instance
    }
}
