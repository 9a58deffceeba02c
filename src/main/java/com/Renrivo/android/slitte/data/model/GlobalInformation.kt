package com.Renrivo.android.slitte.data.model

import android.os.Build
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.google.gson.Gson
import java.util.Locale
import com.Renrivo.android.chayns.calls.data.GlobalInformation as CallGlobalInformation

/** The app's global information as seen from [tab]; toString() gives it as JSON for a page. */
class GlobalInformation(tab: Tab?) : CallGlobalInformation(
    AppInfo(SlitteApp.appName, appVersion(), SlitteApp.siteID, SlitteApp.isChaynsApp),
    LoginManager.getInstance().takeIf { it.isLoggedIn }?.let {
        AppUser(it.currentPersonId, it.currentFirstName, it.lastName, it.currentToken)
    },
    Device("Android", Build.VERSION.SDK_INT, Build.MODEL ?: "", Locale.getDefault().language, SlitteApp.getUserAgent()),
    tab?.let { CurrentTapp(it.tappID, it.name, it.text, it.url) }
) {
    override fun toString(): String = Gson().toJson(this)

    companion object {
        private fun appVersion(): String? = SlitteApp.appContext?.let {
            it.packageManager.getPackageInfo(it.packageName, 0).versionName
        }

        @JvmStatic
        fun getGlobalInformation(tab: Tab?): GlobalInformation = GlobalInformation(tab)
    }
}
