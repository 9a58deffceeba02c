package com.Renrivo.android.slitte.service

import android.app.IntentService
import android.content.Intent
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.SettingsManager
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * Started after the site settings were loaded to refresh the site's cached resources. Which
 * resources a site caches is not part of this app's code, so only the decision is logged.
 */
@Suppress("DEPRECATION")
class ResourceService : IntentService("ResourceService") {

    @Deprecated("IntentService")
    override fun onHandleIntent(intent: Intent?) {
        val caching = SettingsManager.getINSTANCE(SlitteApp.appContext ?: this).isResourceCaching
        Log.v(TAG, "Resources", LogData().add("resourceCaching", caching))
    }

    object Builder {
        @JvmStatic
        fun build(): Intent = Intent(SlitteApp.appContext, ResourceService::class.java)
    }

    companion object {
        private const val TAG = "ResourceService"
    }
}
