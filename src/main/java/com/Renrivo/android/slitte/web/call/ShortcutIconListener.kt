/*
 * A Coil request listener whose only added behaviour is logging a failed shortcut icon download
 * together with the icon URL. Its other callbacks defer to the interface defaults.
 */
package com.Renrivo.android.slitte.web.call

import coil.request.ImageRequest
import coil.request.ImageResult
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

class ShortcutIconListener(private val iconUrl: String) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) {
        super.onStart(request)
    }

    override fun onCancel(request: ImageRequest) {
        super.onCancel(request)
    }

    /**
     * This only logs the failure. No fallback icon or shortcut is produced here.
     */
    override fun onError(request: ImageRequest, throwable: Throwable) {
        Log.e(
            ChaynsUIActionFactory.TAG, throwable, "Failed to download icon for Tapp-Shortcut",
            LogData().add("url", iconUrl)
        )
    }

    override fun onSuccess(request: ImageRequest, metadata: ImageResult.Metadata) {
        super.onSuccess(request, metadata)
    }

}
