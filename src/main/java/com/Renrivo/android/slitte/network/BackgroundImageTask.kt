package com.Renrivo.android.slitte.network

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnAppBackgroundUpdate
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import java.io.File
import java.util.TimerTask

/**
 * Downloads the site's app background image; once it is saved its version is stored and the
 * screens are told there is a background.
 */
class BackgroundImageTask(
    private val connector: NetworkConnectorInterface,
    private val url: String,
    private val timestamp: Int
) : TimerTask() {
    override fun run() {
        val context = SlitteApp.appContext ?: return
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.BackgroundImage, "app_background.png") ?: return
        if (connector.downloadFile(url, File(path))) {
            Preferences.setPreference(context, "app_background_timestamp", timestamp)
            EventBus.getInstance().post(OnAppBackgroundUpdate(true))
        }
    }
}
