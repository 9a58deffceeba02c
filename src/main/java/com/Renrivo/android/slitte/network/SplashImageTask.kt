package com.Renrivo.android.slitte.network

import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.utils.Preferences
import java.io.File
import java.util.TimerTask

/**
 * Downloads the site's splash screen image; once it is saved its version (the timestamp) is
 * stored, so it is not loaded again.
 */
class SplashImageTask(
    private val connector: NetworkConnectorInterface,
    private val url: String,
    private val timestamp: Int
) : TimerTask() {
    override fun run() {
        val context = SlitteApp.appContext ?: return
        val path = FileManager.getImagePath(context, FileManager.eImageTypes.SplashscreenImage, "splashscreen_image.png") ?: return
        if (connector.downloadFile(url, File(path))) {
            Preferences.setPreference(context, "splashscreen_picture_timestamp", timestamp)
        }
    }
}
