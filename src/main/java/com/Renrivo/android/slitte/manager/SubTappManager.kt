package com.Renrivo.android.slitte.manager

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.utils.Preferences
import com.google.gson.Gson
import com.renrivo.javaLogger.Log

/**
 * The sub tapps pages added at runtime (tapp buttons below or instead of their parent tapps),
 * kept in memory and saved under PREF_SUB_TAPPS so they survive a restart.
 */
class SubTappManager private constructor() {

    private val subTapps: ArrayList<SubTapp?> = load()

    /** Adds the sub tapp or replaces the one with the same id. */
    @Synchronized
    fun addSubTapp(subTapp: SubTapp) {
        val index = subTapps.indexOfFirst { it?.tappID == subTapp.tappID }
        if (index >= 0) subTapps[index] = subTapp else subTapps.add(subTapp)
        save()
        TabManager.INSTANCE.refreshTabs()
    }

    @Synchronized
    fun getSubTapp(tappId: Int): SubTapp? = subTapps.firstOrNull { it?.tappID == tappId }

    @Synchronized
    fun removeSubTapp(tappId: Int) {
        if (subTapps.removeAll { it?.tappID == tappId }) {
            save()
            TabManager.INSTANCE.refreshTabs()
        }
    }

    /**
     * The sub tapps whose parent tapp still exists. With restart, each one's callback URL is
     * checked again and sub tapps it no longer answers for are removed.
     */
    @Synchronized
    fun getSubTapps(restart: Boolean): ArrayList<SubTapp?> {
        return ArrayList(subTapps.filter { it != null && it.checkTapp(restart) })
    }

    private fun save() {
        Preferences.setPreference(SlitteApp.appContext, PREF_SUB_TAPPS, Gson().toJson(subTapps.filterNotNull()))
    }

    private fun load(): ArrayList<SubTapp?> {
        val json = Preferences.getPreference(SlitteApp.appContext, PREF_SUB_TAPPS, null as String?) ?: return ArrayList()
        return try {
            ArrayList(Gson().fromJson(json, Array<SubTapp>::class.java).toList())
        } catch (e: Exception) {
            Log.w(TAG, e, "Saved sub tapps unreadable")
            ArrayList()
        }
    }

    companion object {
        private const val TAG = "SubTappManager"
        const val PREF_SUB_TAPPS = "PREF_SUB_TAPPS"

        private var instance: SubTappManager? = null

        @JvmStatic
        @Synchronized
        fun getINSTANCE(): SubTappManager {
            if (instance == null) {
                instance = SubTappManager()
            }
            return instance!!
        }
    }
}
